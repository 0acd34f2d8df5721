/*
 * Item holds the data of one list row: number, title, subtitle, summary, icon and a selected flag,
 * each set by its own setter. Of these, only the title can be read back through this class.
 */
package com.sollabex.zja.smart.config2;

import android.graphics.drawable.Drawable;

/**
 * 扫描到的设备列表条目
 */
public class Items {

    /**
     * Being static, an Item can be created without an Items instance.
     */
    public static class Item {
        private int number;
        private String title;
        private String subtitle;
        private String summary;
        private Drawable icon;
        private boolean selected;

        public void setNumber(int number) {
            this.number = number;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
