package cz.ixvovo.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.view.FragHeader;

/**
 * Edits one value of a track. With extra "type" (FragEditType) and "text" it edits the text
 * (request 4): "done" returns the type's ordinal as result code, the list button of a purpose
 * returns -2. With extra "seznam" (TypSeznamu) it picks from that stored list (request 2): a tapped
 * item returns RESULT_FIRST_USER with the Seznam; for purposes "done" or the button returns
 * RESULT_OK, asking for a new purpose as text. Every result carries "data".
 */
public class ActivityEdit extends ActivityRoot implements FragHeader.EditListener, LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {

	/**
	 * The texts that can be edited. The ordinal is the result code, so it must not reach -1 or -2.
	 */
	public enum FragEditType {
		ucelTrasy, poznamka, zakazky
	}

	/** Titles in FragEditType order. */
	private static final int[] TITLES = { R.string.trackPurpose, R.string.trackNote, R.string.trackOrders };

	private FragEditType mType;
	/** Null when a text is edited. */
	private SeznamMeta.TypSeznamu mListTyp;
	private EditText mText;
	private SimpleCursorAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		mType = (FragEditType) getIntent().getSerializableExtra("type");
		mListTyp = (SeznamMeta.TypSeznamu) getIntent().getSerializableExtra("seznam");
		FragHeader header = (FragHeader) getSupportFragmentManager().findFragmentById(R.id.header);
		header.setupForEdit();
		header.setEditListener(this);
		mText = (EditText) findViewById(R.id.editText);
		Button button = (Button) findViewById(R.id.editListBtn);
		button.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.editTitle);
		if (mListTyp == null) {
			title.setText(TITLES[mType.ordinal()]);
			mText.setText(getIntent().getStringExtra("text"));
			button.setVisibility(mType == FragEditType.ucelTrasy ? View.VISIBLE : View.GONE);
			return;
		}
		title.setText(mListTyp == SeznamMeta.TypSeznamu.ridic ? R.string.driver : R.string.trackPurpose);
		button.setText(R.string.trackEditNewPurpose);
		button.setVisibility(mListTyp == SeznamMeta.TypSeznamu.ucelTrasy ? View.VISIBLE : View.GONE);
		mText.setSingleLine(true);
		mText.setHint(R.string.trackEditSearch);
		mText.addTextChangedListener(this);
		ListView list = (ListView) findViewById(R.id.editList);
		list.setVisibility(View.VISIBLE);
		mAdapter = new SimpleCursorAdapter(this, R.layout.item_edit_list, null, new String[] { SeznamMeta.SEZNAM_NAZEV },
				new int[] { R.id.editItemText }, 0);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	private void finishWith(int resultCode) {
		setResult(resultCode, new Intent().putExtra("data", mText.getText().toString()));
		finish();
	}

	@Override
	public void onHeaderLeftBtnClick() {
	}

	/**
	 * A driver can only be picked, so "done" on the driver list just closes it.
	 */
	@Override
	public void onHeaderRightBtnClick() {
		if (mListTyp == null) {
			finishWith(mType.ordinal());
		} else if (mListTyp == SeznamMeta.TypSeznamu.ucelTrasy) {
			finishWith(RESULT_OK);
		} else {
			finish();
		}
	}

	/** The button switches between the purpose text and the purpose list. */
	@Override
	public void onClick(View v) {
		finishWith(mListTyp == null ? -2 : RESULT_OK);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		setResult(RESULT_FIRST_USER, new Intent().putExtra("data", SeznamMeta.make(cursor)));
		finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String search = mText.getText().toString();
		return search.length() == 0 ? SeznamMeta.getListLoader(this, mListTyp) : SeznamMeta.fullTextSearch(this, search, mListTyp);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void afterTextChanged(Editable s) {
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
