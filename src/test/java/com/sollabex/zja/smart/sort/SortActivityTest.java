/*
 * Drives SortActivity against a fake address book. A content provider registered under the
 * contacts authority returns five fixed name and number rows, and setup grants contact reading,
 * logs in as ADMIN and opens the activity with one existing member. The tests then read the
 * rendered rows straight from the list's adapter. One test checks row order, section letters,
 * number cleanup and the bound or invite text. The other clicks invite buttons and checks what the
 * OnekeyShare stub records.
 */
package com.sollabex.zja.smart.sort;

import static com.sollabex.zja.smart.activity.Household.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.sollabex.zja.smart.AppTest;
import com.sollabex.zja.smart.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import cn.sharesdk.onekeyshare.OnekeyShare;

public class SortActivityTest extends AppTest {

    /** The phone's address book. */
    public static class Contacts extends ContentProvider {
        /**
         * Ignores the uri, selection and order, so every query gets the same five unsorted rows.
         * Each row has two values, so the projection asked for must have exactly two columns, name
         * then number, or MatrixCursor.addRow throws.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] row : new String[][]{{"Zed", "139 0000 0009"}, {"dave", "+86 138-0000-0004"},
                    {"Bob", "13800000002"}, {"王五", "13700000007"}, {"Dan", "13600000006"}}) c.addRow(row);
            return c;
        }

        // @formatter:off
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        // @formatter:on
    }

    private SortActivity act;
    private ListView list;

    /** Opened as the invite dialog's contacts icon opens it (extras sn, dev_alias, memberData). */
    @Before
    public void openTheContacts() throws Exception {
        seed();
        login(ADMIN);
        // Contacts URIs now resolve to the Contacts provider above for the rest of the test.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Granted before the activity is started below, so the permission is already held when it
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ArrayList<Object> members = new ArrayList<>();
        // The member record is round-tripped through Gson into MemberData, the type sent as the
        // memberData extra. The first test expects exactly one row, Bob's, to show the bound text
        // for it.
        members.add(new com.google.gson.Gson().fromJson(member(login(ADMIN), MEMBER).toString(),
                com.sollabex.zja.smart.data.DeviceUserData.MemberData.class));
        act = start(SortActivity.class, new Intent().putExtra("sn", SN).putExtra("dev_alias", "Front door")
                .putExtra("memberData", members));
        list = act.findViewById(R.id.lv_contacts);
    }

    /**
     * Asks the adapter for the view at position with no view to reuse, so rows can be read or
     * clicked without depending on what the ListView has laid out.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsContactsUnderTheirLettersAndMarksMembers() {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.append(screenText(row(i)).replace('\n', ' ')).append('\n');
        String invite = act.getString(R.string.invite), bound = act.getString(R.string.hava_binded);
        // Worked order: Bob, Dan, dave, Zed sort without regard to case, and 王五 goes last under
        // '#'. Only the first row of a letter shows it, so dave has none after Dan. Spaces, dashes
        // and "+86" are stripped, so "+86 138-0000-0004" shows as 13800000004.
        assertEquals("Bob B 13800000002 " + bound + " \nDan D 13600000006 " + invite + " \ndave 13800000004 " + invite
                + " \nZed Z 13900000009 " + invite + " \n王五 # 13700000007 " + invite + " \n", shown.toString());
    }

    @Test
    public void invitesFromARow() throws Exception {
        // Row 2 is dave, and inviting him must add OTHER to the members, so his number belongs to
        // a seeded user.
        click(row(2), R.id.btn_invite);
        waitFor(() -> members().contains(OTHER));
        // Row 3 is Zed. His invite is expected to open a dialog whose OK button leads to the share
        // below.
        click(row(3), R.id.btn_invite);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        click(dialog(), R.id.btn_ok);
        // The title carries the dev_alias extra passed in setup.
        assertTrue(OnekeyShare.lastShown().get("title").contains("Front door"));
        assertTrue(OnekeyShare.lastShown().get("url").contains("humiao")); // this adapter's share page
    }
}
