/*
 * Lists saved mp4 videos for the current user, largest file-name number first, and shows them in a
 * grid through the image adapter or in an empty-state layout. listVideos scans
 * Smart/video/<myPhone value> under external storage, reads a 17-digit number from each file name
 * and sorts the paths by it. Files whose names yield no number are left out.
 */
package com.sollabex.zja.smart.pager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.adapter.FileImageAdapter;
import com.sollabex.zja.smart.util.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The type File video pager.
 */
public class FileVideoPager extends BasePager {

    private GridView videoGrid;
    private LinearLayout noMsgLayout;
    ArrayList<String> videoPaths;
    public static FileImageAdapter videoAdapter;

    public FileVideoPager(Activity activity) {
        super(activity);
    }

    @Override
    public void initView() {
        super.initView();

        view = View.inflate(activity, R.layout.pager_file_video, null);
        videoGrid = view.findViewById(R.id.gv_video);
        noMsgLayout = view.findViewById(R.id.ll_noMsg2);
        // listVideos is called here and again for the adapter, so the folder is read twice.
        if (listVideos().size() < 1) {
            noMsgLayout.setVisibility(View.VISIBLE);
            videoGrid.setVisibility(View.GONE);
        } else {
            videoAdapter = new FileImageAdapter(activity, listVideos());
            videoGrid.setAdapter(videoAdapter);
        }
    }

    /**
     * 查找video文件
     * @return ArrayList 视频路径
     */
    public static ArrayList<String> listVideos() {
        ArrayList<Long> times = new ArrayList<>();   //由文件名得到的时间
        ArrayList<String> resultList = new ArrayList<>();
        ArrayList<String> paths = new ArrayList<>();   //与times同序的文件路径
        String savePath = Environment.getExternalStorageDirectory().toString() + File.separator + "/Smart/video/" + PrefUtils.getString2(activity, "myPhone", "");
        File file = new File(savePath);
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (isVideoFile(f.getPath())) {
                    // A 16-character name gets a trailing 0 to reach 17 digits. Any other name
                    // must start with 17 digits, or the file is skipped.
                    try {
                        if(f.getPath().substring(f.getPath().lastIndexOf("/") + 1, f.getPath().lastIndexOf(".")).length()==16){
                            times.add(Long.parseLong(f.getPath().substring(f.getPath().lastIndexOf("/") + 1).substring(0,16)+"0"));
                        }else {
                            times.add(Long.parseLong(f.getPath().substring(f.getPath().lastIndexOf("/") + 1).substring(0,17)));
                        }
                        // The path is added only after its number, and a failed parse throws
                        // before either is added, so times and paths stay aligned.
                        paths.add(f.getPath());
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        // 文件名不是时间,跳过
                    }
                }
            }
            // Unsorted copy of the numbers, index-aligned with paths, used to find each sorted
            // number's file.
            ArrayList<Long> fileTimes = new ArrayList<>(times);
            Collections.sort(times);
            Collections.reverse(times);  //降序
            for (int i = 0; i < times.size(); i++) {
                // Result paths are taken from the directory listing, in the order of the sorted
                // numbers.
                int j = fileTimes.indexOf(times.get(i));
                // Removing the match from both lists keeps them aligned and gives equal numbers
                // distinct files. Example: numbers [5, 9, 5] for files [a, b, c] sort to [9, 5,
                // 5]; 9 picks b, the first 5 picks a, and the second 5 then finds c.
                resultList.add(paths.remove(j));
                fileTimes.remove(j);
            }
        }

        return resultList;
    }

    /**
     * * 判断文件是否为视频文件
     *
     * @param strFileName 文件断路径
     * @return boolean 是否为视频文件,true表示是视频文件
     */
    @SuppressLint("DefaultLocale")
    public static boolean isVideoFile(String strFileName) {
        // Compares the lowercased text after the last dot to mp4, so "x.MP4" matches; with no dot,
        // the whole path is compared.
        String end = strFileName.substring(strFileName.lastIndexOf(".") + 1, strFileName.length()).toLowerCase();
        return end.equals("mp4");
    }
}
