/*
 * Lists saved pictures for the current user, largest file-name number first, and shows them in a
 * grid or in an empty-state layout. listImages reads the folder Smart/picture/<myPhone value>
 * under external storage, or under the system root directory when external storage is not mounted.
 * It keeps image files whose base name is 14 to 17 digits and orders them by that number padded to
 * 17 digits. It relies on the static activity from BasePager and the static imagePaths list, so
 * every call shares that state.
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
 * The type File image pager.
 */
public class FileImagePager extends BasePager {

    private GridView imageGrid;
    private LinearLayout noMsgLayout;
    public static FileImageAdapter imageAdapter;
    /**
     * Holds matching paths in directory order; it is cleared only when the folder can be listed,
     * so a failed listing leaves the previous scan's paths.
     */
    static ArrayList<String> imagePaths = new ArrayList<>();

    public FileImagePager(Activity activity) {
        super(activity);
    }

    @Override
    public void initView() {
        super.initView();

        view = View.inflate(activity, R.layout.pager_file_image, null);
        imageGrid = view.findViewById(R.id.gv_image);
        noMsgLayout = view.findViewById(R.id.ll_noMsg);
        // listImages runs here and again for the adapter, so the folder is scanned twice.
        if (listImages().size() < 1) {
            noMsgLayout.setVisibility(View.VISIBLE);
            imageGrid.setVisibility(View.GONE);
        } else {
            imageAdapter = new FileImageAdapter(activity, listImages());
            imageGrid.setAdapter(imageAdapter);
        }
    }

    /**
     * 查找image文件
     * @return ArrayList<String>文件路径
     */
    public static ArrayList<String> listImages() {
        ArrayList<Long> times = new ArrayList<>();   //由文件名得到的时间
        ArrayList<String> resultList = new ArrayList<>();
        String savePath;
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {    // 检测sd是否可用
            savePath = Environment.getRootDirectory().getPath() + "/Smart/picture/" + PrefUtils.getString2(activity, "myPhone", "");
        } else {
            savePath = Environment.getExternalStorageDirectory().toString() + "/Smart/picture/" + PrefUtils.getString2(activity, "myPhone", "");
        }
        File file = new File(savePath);
        File[] files = file.listFiles();
        if (files != null) {
            imagePaths.clear();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (isImageFile(f.getPath())) {
                    f.getPath().substring(f.getPath().lastIndexOf("/") + 1, f.getPath().lastIndexOf("."));
                    String data = f.getPath().substring(f.getPath().lastIndexOf("/") + 1, f.getPath().lastIndexOf("."));
                    // Image names must be 14 to 17 digits. They are padded with zeros to 17, so a
                    // 15-digit name gets "00". Any other name is skipped.
                    if (!data.matches("\\d{14,17}")) {
                        continue;
                    }
                    // k is 17 minus the name length, which is 0 to 3 after the check above; a
                    // 17-digit name takes "" and a 14-digit name takes "000".
                    int k = 13 + 4 - data.length(); //文件名用0补足到17位
                    times.add(Long.parseLong(f.getPath().substring(f.getPath().lastIndexOf("/") + 1, f.getPath().lastIndexOf(".")) + "000".substring(0, k)));
                    imagePaths.add(f.getPath());
                }
            }
            Collections.sort(times);
            // Sorting and then reversing leaves the numbers in descending order.
            Collections.reverse(times);  //降序
            for (int i = 0; i < times.size(); i++) {
                for (int j = 0; j < imagePaths.size(); j++) {
                    // Each number maps back to paths by its first 13 digits, e.g.
                    // 20200101123045000 by 2020010112304. Every path containing those digits is
                    // added, and the contains check keeps a path from being added twice when two
                    // files share them.
                    if (imagePaths.get(j).contains(times.get(i).toString().substring(0, 13)) && !resultList.contains(imagePaths.get(j))) {
                        resultList.add(imagePaths.get(j));
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * 判断是不是图片文件
     *
     * @param strFileName 文件路径
     * @return boolean表示输入文件strFileName是否为图片文件,true表示是图片文件
     */
    @SuppressLint("DefaultLocale")
    public static boolean isImageFile(String strFileName) {
        // Takes the text after the last dot, lowercased, and accepts jpg, png, gif, jpeg or bmp;
        // with no dot, the whole lowercased path is compared, e.g. "a.JPG" passes but "a" does
        // not.
        boolean result_type = false;
        int dotIndex = strFileName.lastIndexOf(".");
        String end = strFileName.substring(dotIndex + 1, strFileName.length()).toLowerCase();
        String type = end;
        if (type.equals("jpg") || type.equals("png") || type.equals("gif")
                || type.equals("jpeg") || type.equals("bmp")) {
            result_type = true;
        }
        return result_type;
    }

}
