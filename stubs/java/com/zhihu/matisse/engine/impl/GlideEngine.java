// Stand-in for Matisse's engine.impl.GlideEngine (see ImageEngine: nothing to load here).
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
