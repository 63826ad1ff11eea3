/*
 * Loads the user's conversation partners from PersonManager into a PersonListAdapter. The list
 * reloads on resume, on a new intent, and on a "cft.updatemessage" broadcast whose
 * "message_update" extra is "message_person_chat". A tap opens ChatActivity with the Person and
 * "from" set to 1. A long press asks for confirmation, then deletes through PersonManager and
 * reloads. The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.galviren.galviren.activity.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galviren.galviren.R;
import com.galviren.galviren.activity.BaseActivity;
import com.galviren.galviren.adapter.PersonListAdapter;
import com.galviren.manager.PersonManager;
import com.galviren.model.Person;
import com.galviren.pub.BaseFun;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of people the user has talked with, newest conversation first, with unread marks.
 * A tap opens the chat, a long press removes the conversation from the list.
 */
public class ChatListActivity extends BaseActivity {

	private ListView mListView;
	private PersonListAdapter mAdapter;
	private PersonManager mPersonDB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);
		// Must run before any refreshList, which reads mUser.
		initBaseData();
		initProgress();
		mPersonDB = PersonManager.getInstance(this);

		findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mListView = (ListView) findViewById(R.id.lv_chat_persons);
		// Starts empty; onResume, which always follows onCreate, fills it.
		mAdapter = new PersonListAdapter(this, new ArrayList<Person>(), mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(onPersonClick);
		mListView.setOnItemLongClickListener(onPersonLongClick);

		IntentFilter filter = new IntentFilter();
		filter.addAction("cft.updatemessage");
		// Registered for the whole life of the screen, so updates that arrive while it is in the
		// background still refresh the list.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Runs when the screen is brought back with a new intent; onResume follows and refreshes
		// once more.
		super.onNewIntent(intent);
		refreshList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshList();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Slides the screen out to the right.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private void refreshList() {
		// The user ID is passed as text, and a null result is shown as an empty list.
		List<Person> vPersons = mPersonDB.getNewPersonList(mUser.mUserId + "");
		mAdapter.refreshList(vPersons == null ? new ArrayList<Person>() : vPersons);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Other update kinds on the same action are ignored.
			if ("message_person_chat".equals(intent.getStringExtra("message_update"))) {
				refreshList();
			}
		}
	};

	private AdapterView.OnItemClickListener onPersonClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Person vPerson = (Person) mAdapter.getItem(position);
			// Clears the bitmap so it is not put into the Intent extra; this also clears it on the
			// adapter's own item until the next refresh.
			vPerson.bmp = null;
			Intent toChatIntent = new Intent(ChatListActivity.this, ChatActivity.class);
			toChatIntent.putExtra("person", vPerson);
			toChatIntent.putExtra("from", 1);
			startActivity(toChatIntent);
		}
	};

	private AdapterView.OnItemLongClickListener onPersonLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final Person vPerson = (Person) mAdapter.getItem(position);
			BaseFun.showCustomDoubleDialog(ChatListActivity.this, "", "删除该会话？", "放弃", "删除",
					new BaseFun.CustomDialogInterface() {
						@Override
						public void onLeftProcess() {
						}

						@Override
						public void onRightProcess() {
							// Reloads from the database rather than removing the row from the
							// adapter, so the list matches stored data.
							mPersonDB.delPerson(vPerson);
							refreshList();
						}
					});
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};
}
