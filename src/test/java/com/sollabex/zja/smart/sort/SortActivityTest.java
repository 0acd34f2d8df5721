package com.sollabex.zja.smart.sort;

import static com.sollabex.zja.smart.activity.Household.ADMIN;
import static com.sollabex.zja.smart.activity.Household.OTHER;
import static com.sollabex.zja.smart.activity.Household.SN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.activity.DeviceManagerActivity;
import com.sollabex.zja.smart.activity.Household;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import cn.sharesdk.onekeyshare.OnekeyShare;
import stub.cloud.CloudServer;

public class SortActivityTest extends AppTest {

    /** The phone's address book. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            String[][] rows = {{"Zed", "139 0000 0009"}, {"dave", "+86 138-0000-0004"}, {"Bob", "13800000002"},
                    {"王五", "13700000007"}, {"Dan", "13600000006"}};
            for (String[] row : rows) c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private SortActivity act;
    private ListView list;

    @Before
    public void openFromTheInviteDialog() throws Exception {
        Household.seed();
        Household.login(ADMIN);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceManagerActivity manager = start(DeviceManagerActivity.class, Household.deviceIntent());
        GridView grid = manager.findViewById(R.id.gv_device_memeber);
        waitFor(() -> grid.getAdapter() != null);
        click(grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid), R.id.iv_memberAdd);
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.iv_choose);
        act = start(SortActivity.class, next(manager));
        list = act.findViewById(R.id.lv_contacts);
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        TextView v = row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    @Test
    public void listsContactsUnderTheirLettersAndMarksMembers() {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(i);
            shown.append(text(row, R.id.catalog)).append(' ').append(text(row, R.id.title)).append(' ')
                    .append(text(row, R.id.phone)).append(' ').append(text(row, R.id.btn_invite)).append('\n');
        }
        String invite = act.getString(R.string.invite), bound = act.getString(R.string.hava_binded);
        assertEquals("B Bob 13800000002 " + bound + "\nD Dan 13600000006 " + invite + "\n dave 13800000004 " + invite
                + "\nZ Zed 13900000009 " + invite + "\n# 王五 13700000007 " + invite + "\n", shown.toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void invitesFromARow() throws Exception {
        click(row(2), R.id.btn_invite);
        waitFor(() -> ((List<String>) CloudServer.device(SN).get("members")).contains(OTHER));
        click(row(3), R.id.btn_invite);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_text) != null);
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.btn_ok);
        assertTrue(OnekeyShare.lastShown().get("title").contains("Front door"));
        assertTrue(OnekeyShare.lastShown().get("url").contains("humiao")); // this adapter's share page
    }
}
