/*
 * Lists the phone's contacts as invite candidates for a device. onCreate builds an
 * InviteContactAdapter with an empty list plus the sn, dev_alias and member list from the intent.
 * It fills the list from loadContacts once READ_CONTACTS is held, either at once or after the
 * permission dialog, and a refusal closes the screen. loadContacts normalizes each number, derives
 * the catalog letter and sorts, so the adapter receives rows already in section order.
 */
package com.sollabex.zja.smart.sort;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sollabex.zja.smart.R;
import com.sollabex.zja.smart.data.DeviceUserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The phone's contacts grouped under A-Z (anything else under #), each row with an invite button
 * that shares the device (extras sn, dev_alias, memberData) with that number.
 */
public class SortActivity extends AppCompatActivity {

    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;
    @ViewInject(R.id.lv_contacts)
    private ListView lvContacts;

    private InviteContactAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Injection must follow setContentView because the annotated views are looked up in the
        // inflated layout; before it, tvTitle and tvBack are null.
        x.view().inject(this);
        tvTitle.setText(getString(R.string.invite));
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Unchecked cast of the Serializable extra. A missing extra gives null, which goes to the
        // adapter as is.
        ArrayList<DeviceUserData.MemberData> members = (ArrayList<DeviceUserData.MemberData>) getIntent().getSerializableExtra("memberData");
        // Created empty first, so the list has an adapter even while the permission request is
        // pending.
        adapter = new InviteContactAdapter(this, new ArrayList<ContactItem>(), getIntent().getStringExtra("sn"),
                getIntent().getStringExtra("dev_alias"), members);
        lvContacts.setAdapter(adapter);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            adapter.updateItems(loadContacts());
        } else {
            // The answer arrives in onRequestPermissionsResult, which either loads the contacts or
            // finishes.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted. It is treated as a refusal and
        // the screen closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            adapter.updateItems(loadContacts());
        } else {
            finish();
        }
    }

    /** Contacts with a number, sorted by catalog letter (# last), then by name. */
    private List<ContactItem> loadContacts() {
        List<ContactItem> list = new ArrayList<>();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String phone = cursor.getString(1);
                // Numbers are stored with spaces, dashes or +86; members are plain 11-digit numbers.
                phone = phone == null ? "" : phone.replaceAll("[^0-9]", "");
                if (phone.isEmpty()) {
                    continue;
                }
                // After stripping, "+86 138 0013 8000" becomes 8613800138000, which has 13 digits.
                // Dropping the 86 gives the 11-digit 13800138000.
                if (phone.length() == 13 && phone.startsWith("86")) {
                    phone = phone.substring(2);
                }
                // A nameless contact is shown and sorted by its number, so its catalog becomes #.
                if (name == null || name.trim().isEmpty()) {
                    name = phone;
                }
                // Only the first character decides the section. A name starting with a digit or a
                // non-Latin letter fails [A-Z] and lands under #.
                String letter = name.trim().substring(0, 1).toUpperCase();
                ContactItem item = new ContactItem();
                item.setName(name);
                item.setPhone(phone);
                item.setCatalog(letter.matches("[A-Z]") ? letter : "#");
                list.add(item);
            }
            cursor.close();
        }
        // Sections come in A to Z order with # last. Within a section, names compare
        // case-insensitively, so "alice" comes before "Bob".
        Collections.sort(list, new Comparator<ContactItem>() {
            @Override
            public int compare(ContactItem a, ContactItem b) {
                if (!a.getCatalog().equals(b.getCatalog())) {
                    if (a.getCatalog().equals("#")) return 1;
                    if (b.getCatalog().equals("#")) return -1;
                    return a.getCatalog().compareTo(b.getCatalog());
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return list;
    }
}
