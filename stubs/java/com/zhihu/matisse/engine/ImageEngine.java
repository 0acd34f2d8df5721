// Stand-in for Matisse's engine.ImageEngine: the loader of Matisse's own gallery, which the system picker
// used here does not need, so it declares nothing.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
