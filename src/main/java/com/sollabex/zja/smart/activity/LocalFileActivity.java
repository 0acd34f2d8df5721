/*
 * Shows the phone's saved images and videos on two swipeable pages with a matching radio-button
 * tab bar, and lets the user pick files and delete them. The delete button toggles an edit mode
 * held in the shared static flag AppConfig.isLoggedIn. A second press with files picked in
 * FileImageAdapter.deletePath opens a confirm dialog. Confirming deletes those files on a
 * background thread, which posts MSG_DELETE_DONE to messageHandler so the buttons, empty-state
 * views and adapter are updated on the main thread. currentTab (0 images, 1 videos) decides which
 * static list and adapter each step uses.
 */
package com.sollabex.zja.smart.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.FileImageAdapter;
import com.sollabex.zja.smart.adapter.MsgPagerAdapter;
import com.sollabex.zja.smart.config.AppConfig;
import com.sollabex.zja.smart.pager.BasePager;
import com.sollabex.zja.smart.pager.FileImagePager;
import com.sollabex.zja.smart.pager.FileVideoPager;

import java.io.File;
import java.util.ArrayList;

/**
 * @ description 本地文件（包括图片，视频）
 * @ 主要对本地图片、视频的查看与删除
 */
public class LocalFileActivity extends AppCompatActivity {
    /**
     * Value in Message.what that the deleting thread sends when it has finished.
     */
    public static final int MSG_DELETE_DONE = 1;
    /**
     * Index of the shown page, 0 for images and 1 for videos; it starts at 0, which matches the
     * images tab checked in initViews, and only onPageSelected changes it.
     */
    int currentTab;
    ArrayList<BasePager> pageSources;
    private TextView deleteButton;
    private TextView backButton;
    private ViewPager viewPager;
    private RadioGroup tabGroup;
    /**
     * Set to the very list object FileImageAdapter.deletePath, not a copy, so clearing it on
     * cancel also clears the adapter's selection.
     */
    ArrayList<String> pendingDeletePaths;
    /**
     * @description 删除消息处理
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DELETE_DONE:
                    // A screen destroyed before the deletion ends has nothing left to update.
                    if (isDestroyed()) {
                        break;
                    }
                    AppConfig.isLoggedIn = false; // 删除完毕时候设置为false
                    // 判断更新ui状态
                    if (currentTab == 0) {
                        // With no images left, the button is hidden and the no-files placeholder
                        // replaces the grid; otherwise the button stays so more files can be
                        // deleted.
                        if (FileImagePager.listImages().size() < 1) {
                            deleteButton.setVisibility(View.GONE);
                            findViewById(R.id.ll_noMsg).setVisibility(View.VISIBLE);
                            findViewById(R.id.gv_image).setVisibility(View.GONE);
                        } else {
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                    } else if (currentTab == 1) {
                        // Same as the image case, but using the video list and the second page's
                        // placeholder and grid.
                        if (FileVideoPager.listVideos().size() < 1) {
                            deleteButton.setVisibility(View.GONE);
                            findViewById(R.id.ll_noMsg2).setVisibility(View.VISIBLE);
                            findViewById(R.id.gv_video).setVisibility(View.GONE);
                        } else {
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                    }

                    refreshCurrentAdapter(); // 刷新Ui界面
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file);
        // Makes the status bar translucent so the layout draws beneath it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        initViews();
    }

    /**
     * @description 初始化Ui
     */
    private void initViews() {

        backButton = (TextView)findViewById(R.id.tv_back);
        tabGroup = (RadioGroup)findViewById(R.id.rg_file);
        viewPager = (ViewPager)findViewById(R.id.vp_file);
        deleteButton = (TextView)findViewById(R.id.tv_delete);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // First press enters edit mode (flag true, label OK); the next press resets the label and
        // shows the dialog if files are picked, else just leaves edit mode. Example: press, pick
        // two files, press again, count is 2, dialog shows and the flag stays true until delete or
        // cancel resets it.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.isLoggedIn) {// 如果编辑状态
                    deleteButton.setText(getString(R.string.delete));
                    int count = FileImageAdapter.deletePath.size();
                    if (count > 0) {
                        showDeleteConfirm();
                    } else {
                        AppConfig.isLoggedIn = false;
                    }
                } else {// 当前非编辑状态
                    AppConfig.isLoggedIn = true;
                    deleteButton.setText(getString(R.string.OK));
                }
                // Runs after either branch so the current page's adapter is redrawn for the new
                // mode.
                refreshCurrentAdapter();
            }
        });


        // 图片、视频
        pageSources = new ArrayList<BasePager>();
        // Page order fixes the indexes: images at 0, videos at 1, matching currentTab and the
        // radio buttons' child order.
        pageSources.add(new FileImagePager(this));
        pageSources.add(new FileVideoPager(this));
        MsgPagerAdapter dataadapter = new MsgPagerAdapter(pageSources);
        viewPager.setAdapter(dataadapter);

        // 默认选择图片
        tabGroup.check(R.id.rb_image);

        // The images page shows first, so its count alone decides whether the button starts
        // visible.
        if (FileImagePager.listImages().size() > 0) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // page切换监听
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Keeps the tab bar in step with a swipe; it relies on radio button i being child
                // i of the group.
                tabGroup.check(tabGroup.getChildAt(arg0).getId());

                currentTab = arg0;
                if (currentTab == 0) {
                    if (FileImagePager.listImages().size() < 1) {
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                        refreshCurrentAdapter();
                    }
                } else if (currentTab == 1) {
                    if (FileVideoPager.listVideos().size() < 1) {
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                        refreshCurrentAdapter();
                    }
                }

                // Changing page always leaves edit mode and restores the delete label.
                AppConfig.isLoggedIn = false;
                deleteButton.setText(getString(R.string.delete));
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Turns the checked button's id into its child position, which is the page index.
                viewPager.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)));

                AppConfig.isLoggedIn = false;
                deleteButton.setText(getString(R.string.delete));

                if (checkedId == R.id.rb_video) {
                    if(FileVideoPager.listVideos().size() > 0) {
                        refreshCurrentAdapter();
                    }
                } else if (checkedId == R.id.rb_image) {
                    if (FileImagePager.listImages().size() > 0) {
                        refreshCurrentAdapter();
                    }
                }
            }
        });
    }

    /**
     * @description 删除提示信息
     */
    private void showDeleteConfirm() {
        // Builds the confirm dialog, with a message chosen by the current page.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        if (currentTab == 0) {
            builder.setMessage(getString(R.string.sure_delete_allPic));
        } else if (currentTab == 1) {
            builder.setMessage(getString(R.string.sure_delete_allVideo));
        }

        refreshCurrentAdapter();

        // Captures the picked paths so the thread and the cancel button act on the same list.
        pendingDeletePaths = FileImageAdapter.deletePath;
        // The negative button carries the OK label and performs the delete; the positive one is
        // cancel.
        builder.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        for (int i = 0; i < pendingDeletePaths.size(); i++) {
                            // A file that cannot be removed makes delete() return false, which is
                            // ignored, so the loop still goes on to the next path.
                            File file = new File(pendingDeletePaths.get(i));
                            file.delete();
                        }

                        // The UI cannot be touched from this thread, so completion is reported
                        // through the handler, which was created on the main thread.
                        Message handleMsg = Message.obtain();
                        handleMsg.what = MSG_DELETE_DONE;
                        messageHandler.sendMessage(handleMsg);

                    }

                }.start();


            }
        });

        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Emptying the list drops every pick, so nothing stays marked once edit mode ends.
                pendingDeletePaths.clear();
                dialog.dismiss();
                AppConfig.isLoggedIn = false;

                refreshCurrentAdapter(); //刷新删除状态
            }
        });

        builder.show();
    }

    /**
     * @description 根据当前页刷新适配器
     */
    private void refreshCurrentAdapter() {
        // Redraws only the adapter of the shown page, passing "pic" or "video"; any other
        // currentTab does nothing.
        if (currentTab == 0) {

            FileImagePager.imageAdapter.refreshAdapter("pic");
        } else if (currentTab == 1) {
            FileVideoPager.videoAdapter.refreshAdapter("video");
        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the button for the current page one last time, as the delete handler does.
        if (currentTab == 0) {
            if (FileImagePager.listImages().size() < 1) {
                deleteButton.setVisibility(View.GONE);
            } else {

                deleteButton.setVisibility(View.VISIBLE);
                refreshCurrentAdapter(); // 刷新Ui界面
            }
        } else if (currentTab == 1) {
            if (FileVideoPager.listVideos().size() < 1) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
                refreshCurrentAdapter(); // 刷新Ui界面

            }
        }

        // Leaves edit mode and clears the static adapter and activity fields so they no longer
        // point at this destroyed screen.
        AppConfig.isLoggedIn = false;
        if (FileImagePager.imageAdapter != null) {
            FileImagePager.imageAdapter = null;
        }
        if (BasePager.activity != null) {
            BasePager.activity = null;
        }
    }
}
