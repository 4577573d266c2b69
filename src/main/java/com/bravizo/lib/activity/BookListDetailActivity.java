/*
 * Shows one book list: it fetches the list's header from the server, asks for a password when the
 * server demands one, then fetches and lists its documents. loadDetail runs first; only a response
 * carrying a title leads to bindDetail and then loadDocs, so the document list never loads before
 * the header. The password from the dialog is kept in a field and sent with both requests. The
 * loading and loadingDocs flags let only one request of each kind run at a time, and the loading
 * overlay stays up until the documents arrive.
 */
package com.bravizo.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravizo.doc88lib.diyview.DocListView;
import com.bravizo.doc88lib.diyview.FaceImageView;
import com.bravizo.doc88lib.util.CommonUtils;
import com.bravizo.doc88lib.util.ImageLoader;
import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.adapter.BookListAdapter2;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.dialog.PasswordDialog;
import com.bravizo.lib.listener.DocumentOpenListener;
import com.bravizo.lib.model.BookInfo;
import com.bravizo.lib.model.DocItem;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.parser.DocumentParser;
import com.bravizo.lib.utils.AvatarHelper;
import com.bravizo.lib.utils.ShareHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookListDetailActivity extends BaseActivity implements
		PasswordDialog.OnSubmitListener {
	public TextView titleText;
	public FaceImageView faceView;
	public TextView faceText;
	public TextView nicknameText;
	public TextView dateText;
	public TextView descriptionText;
	public DocListView docListView;
	public ImageButton moreButton;
	public FrameLayout placeholderLayout;

	private boolean paused=false;
	/**
	 * Stays true until the first password prompt, so the server's message is toasted only on later
	 * prompts, that is after a wrong password.
	 */
	private boolean firstLoad=true;
	private String bookId;
	BookListAdapter2 docAdapter;
	private String bookTitle;
	private String password;
	private String createTime;
	private String checkTime;
	private String checkState;
	private String checkUpdateTime;
	private String image;
	private String collectNum;
	private String nickName;
	private String loginName;
	private String face;
	private String classify;
	private String description;
	/**
	 * Replaced wholesale on each successful document fetch; item clicks and sharing read whatever
	 * list is current.
	 */
	List<DocItem> docs = new ArrayList<DocItem>();
	private List<BookInfo> bookInfos;
	private String from;
	private boolean loading;
	private String code;
	private boolean loadingDocs;
	private String memberId;
	public LinearLayout loadingLayout;
	private boolean finishing=false;
	private int count;
	private void initViews() {
		titleText = (TextView) this.findViewById(R.id.book_list_detail_title);
		faceView = (FaceImageView) this
				.findViewById(R.id.book_list_detail_face);
		faceText = (TextView) this
				.findViewById(R.id.book_list_detail_face_text);
		nicknameText = (TextView) this
				.findViewById(R.id.book_list_detail_nickname);
		dateText = (TextView) this.findViewById(R.id.book_list_detail_date);
		descriptionText = (TextView) this
				.findViewById(R.id.book_list_detail_description);
		docListView = (DocListView) this
				.findViewById(R.id.book_list_detail_doc_list);
		moreButton = (ImageButton) this.findViewById(R.id.book_list_detail_more);
		placeholderLayout = (FrameLayout) findViewById(R.id.book_list_detail_placeholder);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_parent);
		findViewById(R.id.book_list_detail_share).setOnClickListener(
				this::onShareClick);
		findViewById(R.id.back).setOnClickListener(this::onBackClick);
		// The more button is hidden for logged-in users and shown otherwise.
		if (Doc88Application.isLogin()) {
			moreButton.setVisibility(View.GONE);
		}
		// The overlay stays visible until loadDocs succeeds.
		loadingLayout.setVisibility(View.VISIBLE);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_list_detail);
		bookId=getIntent().getStringExtra("book_id");
		code=getIntent().getStringExtra("code");
		bookTitle=getIntent().getStringExtra("book_title");
		from=getIntent().getStringExtra("from");
		initViews();
		// With no network nothing is requested; the retry hides the placeholder and starts the
		// detail request as if loading first.
		if(CommonUtils.isNetworkAvailable(getApplication())) {
			loadDetail();
		}else{
			ToastUtils.showToast(this,getResources().getString(R.string.network_error));
			showDisconnectView(new BaseActivity.DisconnectRetryListener(){
				@Override
				public void onRetry(){
					placeholderLayout.setVisibility(View.GONE);
					loadDetail();
				}
			});
		}
	}
	@Override
	public void showDisconnectView(BaseActivity.DisconnectRetryListener l) {
		super.showDisconnectView(l);
		// The placeholder sits under the disconnect view and must be hidden again by whoever
		// retries.
		placeholderLayout.setVisibility(View.VISIBLE);
	}

	private void loadDetail(){
		// Drops calls while a detail request is in flight, such as a second confirm tap.
		if(loading)
			return;
		loading=true;
		ApiCallback callback=new ApiCallback<String>(){
			@Override
			public void onSuccess(String resutlt) {
				try{
					JSONObject json=new JSONObject(resutlt);
					// A result of 0 means the list is locked: the password dialog opens, and its
					// confirm button calls loadDetail again. This activity is the dialog's submit
					// listener, so the entered password reaches the password field through
					// onSubmit.
					if(json.has("result")&&json.getInt("result")==0){
						if(json.has("msg")&&!firstLoad) {
							ToastUtils.showToast(BookListDetailActivity.this,json.getString("msg"), 1);
						}
						if(bookTitle!=null) {
							titleText.setText(bookTitle);
						}
						PasswordDialog.Builder builder=new PasswordDialog.Builder(BookListDetailActivity.this);
						builder.setTitle(bookTitle).setBookListId(bookId).setOnConfirmClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								loadDetail();
							}
						}).setSpi(BookListDetailActivity.this);
						builder.create().show();
						firstLoad=false;
					}else {
						// Without a result of 0, a title means the detail was returned; with no
						// title the list is treated as deleted and the screen closes with a toast.
						if(json.has("title")) {
							bookTitle = JsonHelper.getStringOrEmpty(json, "title");
							description = JsonHelper.getStringOrEmpty(json, "description");

							memberId = JsonHelper.getStringOrEmpty(json, "member_id");
							password = JsonHelper.getStringOrEmpty(json, "password");
							createTime = JsonHelper.getStringOrEmpty(json, "create_time");
							checkTime = JsonHelper.getStringOrEmpty(json, "check_time");
							checkState = JsonHelper.getStringOrEmpty(json, "check_state");
							checkUpdateTime = JsonHelper.getStringOrEmpty(json, "check_update_time");
							image = JsonHelper.getStringOrEmpty(json, "image");
							collectNum = JsonHelper.getStringOrEmpty(json, "collect_num");

							nickName = JsonHelper.getStringOrEmpty(json, "nick_name");
							loginName = JsonHelper.getStringOrEmpty(json, "login_name");
							face = JsonHelper.getStringOrEmpty(json, "face");
							classify = JsonHelper.getStringOrEmpty(json, "classify");
							bindDetail();
							loadDocs();
						}
						else
						{
							finish();
							showToast("该文辑已删除");
						}
					}
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				// Also reached after a JSON error, so a malformed reply does not block later
				// requests.
				loading=false;
			}

			@Override
			public void onFailure(Throwable t) {
				loading=false;
				t.printStackTrace();
			}};
		ApiManager.getInstance().getBookDetailTop(bookId,code,password,callback);
	}

	private void bindDetail(){
		titleText.setText(bookTitle);
		if(face!=null&&face.length()>0){
			ImageLoader.load(this,"https://api.library.example/"+face+"b.jpg",faceView,R.mipmap.icon_personal_face);
		}
		nicknameText.setText(nickName);
		if(createTime!=null&&createTime.length()>0){
			// createTime holds seconds and Date takes milliseconds, so "60" becomes 60000 ms. A
			// value that is not a number throws NumberFormatException, which the JSONException
			// catch in loadDetail does not handle.
			long date_long = Long.parseLong(createTime);
			Date date = new Date(date_long*1000);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			dateText.setText(format.format(date));
		}
		descriptionText.setText(description);
		// The same face URL is passed here as above, along with the nickname and member id, so the
		// avatar can fall back to the text view.
		AvatarHelper.showAvatar(this, "https://api.library.example/"+face+"b.jpg", nickName, memberId, faceView, faceText);

		"0".equals(memberId);
	}

	private void loadDocs(){
		// A second call while a document request runs is ignored; the flag clears on success, on a
		// parse error and on failure.
		if(loadingDocs)
			return;
		loadingDocs=true;
		ApiCallback callback=new ApiCallback<String>(){
			@Override
			public void onSuccess(String resutlt) {
				try{
					docs = DocumentParser.parseDocList(resutlt);
					setupDocList();
					// The overlay is hidden only when parsing succeeds, so after a failure it
					// stays up.
					loadingLayout.setVisibility(View.GONE);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				loadingDocs=false;
			}

			@Override
			public void onFailure(Throwable t) {
				loadingDocs=false;
			}};
		ApiManager.getInstance().getBookDetail(bookId, code, password, callback);
	}

	private void setupDocList() {
		// Rebuilt with a new adapter every time the documents load, wrapping the current list.
		docListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// position indexes docs directly, which holds only while the list has no header
				// rows.
				com.bravizo.lib.model.DocItem docItem = docs.get(position);

				DocumentRecord record = new DocumentRecord();
				record.setAuthorValue("");
				// The format is lowercased for the file name but stored as is in the remote URL
				// field.
				record.setFileNameValue(docItem.getName() + "." + docItem.getFormat().toLowerCase());
				record.setFileTitleValue(Doc88Application.getCurrentUser().getLoginName());
				record.setRemoteUrlValue(docItem.getFormat());
				record.setLocalPathValue("");
				record.setFileExtensionValue("2");
				record.setMd5HashValue("");
				record.setParentIdValue("");
				record.setUserIdValue(docItem.getP_code());
				record.setItemTypeValue(docItem.getP_id());
				record.setCloudIdValue("");
				record.setModifiedTimeValue(System.currentTimeMillis());
				record.setSourceTypeValue(4);
				record.setCoverUrlValue(docItem.getImage());
				// The page count must be a numeric string, or parseInt throws inside the click
				// handler.
				record.setGenerateTypeValue(Integer.parseInt(docItem.getP_pagecount()));
				record.setFileSizeValue(0L);

				DocumentOpenListener listener = new DocumentOpenListener(record, BookListDetailActivity.this);
				// Passing null as the view works only as long as the listener's onClick ignores
				// its argument.
				listener.onClick(null);
			}
		});
		docAdapter = new BookListAdapter2(this, docs);
		docListView.setAdapter(docAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onShareClick(View view) {
		// Sharing waits for the document fetch so the count and cover match the list.
		if(loadingDocs)
			return;
		if(docs.size()>0){
			// The first document's cover replaces the image field, so once documents exist they
			// supply the share picture.
			image=docs.get(0).getImage();
		}
		ShareHelper.showSharePopup(bookTitle, description, image,"https://www.reader.example/b-"
				+ bookId + ".html", this,"book", docs.size());
	}
	public void onBackClick(View view) {
		finish();
	}

	@Override
	public void onSubmit(String password) {
		// Only stored here; it is sent with the next loadDetail or loadDocs request.
		this.password=password;
	}
}
