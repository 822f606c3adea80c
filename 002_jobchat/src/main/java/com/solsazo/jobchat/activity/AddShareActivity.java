/*
 * Lets the user write a share of up to 500 characters with up to nine images, either creating a
 * new share or editing the MShare passed in as the "mShare" extra. Images come from the gallery or
 * the camera through a context menu on the add button. Each image is cropped to a 300x300 square
 * written over iconPath, and that file is uploaded on a background thread; the "img" value in the
 * response is appended to list. Publishing sends the text, list and optional share id from a
 * worker looper, and UIhandler turns each outcome into a toast, a grid refresh or a finished
 * activity with a result.
 */
package com.solsazo.jobchat.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.solsazo.jobchat.R;
import com.solsazo.jobchat.adapter.ImagesAdapter;
import com.solsazo.jobchat.application.JobChatApplication;
import com.solsazo.jobchat.biz.implAsmack.PubSendPacket;
import com.solsazo.jobchat.constans.Account;
import com.solsazo.jobchat.constans.CodeConstans;
import com.solsazo.jobchat.entity.MShare;
import com.solsazo.jobchat.http.HttpCreater;
import com.solsazo.jobchat.util.Compress;
import com.solsazo.jobchat.util.DialogUtil;
import com.solsazo.jobchat.util.FileFromLocalUtil;
import com.solsazo.jobchat.util.ImageUtil;
import com.solsazo.jobchat.util.JobChatLog;
import com.solsazo.jobchat.util.ToastUtils;
import com.solsazo.jobchat.util.Worker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *分享发布页面
 * 
 */
public class AddShareActivity extends AbsActionBarActivity implements View.OnClickListener,TextWatcher {
	
	/**
	 * Request code for the gallery picker; its result is forwarded to cropping, and the crop
	 * itself comes back under request code 3.
	 */
	public static final int PICK_PIC = 11;
	public static final int TAKE_PIC = 10;// 相机
        /**
         * Message codes read by UIhandler: REQUEST_* report the publish call and UP_* report an
         * image upload.
         */
        private  static final int REQUEST_SUCCESS = 1;
        private  static final int REQUEST_FAIL = 2;
	private static final int UP_SUCCESS = 3;
	private static final int UP_FAIL = 4;
	
	private EditText et_content;
	private ImageButton ib_addShareFile;
	private GridView gv_images;
	
	private ImagesAdapter adapter;
	private RequestQueue mQueue;
	/**
	 * Image URLs shown in the grid and owned jointly with adapter: filled from an edited share,
	 * grown by uploads, shrunk by long-press and sent unchanged on publish.
	 */
	private List<String> list = new ArrayList<String>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/*** 设置缓存   */
	DisplayImageOptions options;
	private String ICONAME = "tempimage";
	private String iconPath;
	private String displayPath;
	private String iconUrl;
	/**
	 * Runs publishShare's network call on a Worker's looper so it stays off the UI thread.
	 */
	private Handler askHandler = new Handler(new Worker(JobChatApplication.getInstance()).getLooper());
	
	Worker thread;
	/**
	 * Replaced with a new handler on a new Worker each time a crop result arrives.
	 */
	private static Handler httpHandler;
	private MShare mShare;
	/**
	 * Either "edit" or "create"; it decides which result UIhandler sets before finishing.
	 */
	private String action;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addshare);
		setCenterTitle(R.string.share_newcreate);
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		// One temporary file that every pick, capture and crop reuses, so each new image
		// overwrites the previous one before it is uploaded.
		iconPath = Environment.getExternalStorageDirectory().getPath() + "/" + ICONAME + ".png";
		mShare = (MShare) getIntent().getSerializableExtra("mShare");
		if (mShare!=null) {
		    action = "edit";
		    setCenterTitle("编辑分享");
		} else {
		    action = "create";
		}
		initView();
		iniValues();
	}

	private void initView() {
		et_content = (EditText) findViewById(R.id.share_content);
		et_content.addTextChangedListener(this);
		ib_addShareFile = (ImageButton) findViewById(R.id.share_addfile);
		gv_images = (GridView) findViewById(R.id.share_images);
		// Long-pressing an image drops that entry from list; the grid redraws because the adapter
		// wraps the same list.
		gv_images.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				list.remove(position);
				adapter.notifyDataSetChanged();
				return false;
			}
		});
		ib_addShareFile.setOnClickListener(this);
		// The menu inflated here is what showContextMenu in onClick displays, offering pick or
		// take.
		ib_addShareFile.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				getMenuInflater().inflate(R.menu.menu_photo_select, menu);
			}
		});
	}

    private void iniValues() {
	setActionBarTitle(getResources().getString(R.string.all_back));
	adapter = new ImagesAdapter(list, this);
	if (mShare!=null) {
	    // Stored content holds line breaks as literal backslash-n pairs, which are turned back
	    // into real newlines for editing.
	    et_content.setText(mShare.getContent().replace("\\n", "\n"));
	    if (mShare.getImages()!=null) {
		// The list is refilled in place rather than reassigned because the adapter was built on
		// this same instance.
		list.clear();
		list.addAll(mShare.getImages());
	    }
	    
	}
	gv_images.setAdapter(adapter);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.share_addfile: {
				// A size above 8 means nine images are already attached, so a tenth is refused
				// before the menu opens.
				if (list.size() > 8) {
					ToastUtils.showToast(this, "最多添加9张图片，长按删除已选图片");
					break;
				}
				ib_addShareFile.showContextMenu();
			}
			break;
			default:
			break;
		}
	}

	private void publishShare(String content, List<String> images, String shareId) {
		// Only a response with "is_ok" is acted on: "1" means success, any other value sends the
		// server's "info" text as the failure. A null response or one without "is_ok" posts
		// nothing, and a parse error sends REQUEST_FAIL with no text, so no toast appears.
		askHandler.post(new Runnable() {
			@Override
			public void run() {
				String result = PubSendPacket.sendShare(AddShareActivity.this, content, images, shareId);
				JobChatLog.d(result);
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result.toString());
						if (jsonObject.has("is_ok")) {
							if (jsonObject.getString("is_ok").equals("1")) {
								handler.sendEmptyMessage(REQUEST_SUCCESS);
							} else {
								Message msg = new Message();
								msg.obj = jsonObject.getString("info");
								msg.what = REQUEST_FAIL;
								handler.sendMessage(msg);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(REQUEST_FAIL);
					}
				}
			}
		});
	}
	/**
	 * 选择
	 *
	 * @param item item
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.photo_pick_photo: {
			locationImage();
			break;
		}

		case R.id.photo_take_photo: {
			cameraImage();
			break;
		}

		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * 相册选择照片
	 */
	private void locationImage() {
		Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
		getImage.addCategory(Intent.CATEGORY_OPENABLE);
		getImage.setType("image/*");
		// The empty target file is created first so the EXTRA_OUTPUT Uri points at an existing
		// file; a creation failure is only logged.
		File file = new File(iconPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Uri uri = Uri.fromFile(file);
		getImage.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(Intent.createChooser(getImage, "选择照片"), PICK_PIC);
	}

	/**
	 * 拍摄照片
	 */
	private void cameraImage() {
		// 跳转到系统照相机
		if (ImageUtil.isHasSdcard()) {
			// The camera writes its full image to iconPath, and the TAKE_PIC result then crops
			// that same file.
			Intent myIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(iconPath);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Uri uri = Uri.fromFile(file);
			myIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(myIntent, TAKE_PIC);
		} else {
			ToastUtils.showToast(this, "请检查存储卡");
		}

	}

	public void startPhotoZoom(Uri uri) {
		// The crop writes its output over iconPath, which is the file HttpHandle later uploads;
		// request code 3 routes the result back to onActivityResult.
		Uri imageUri = Uri.parse("file://" + iconPath);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	// 检查选择的照片
	private Bitmap checkImage(Intent data) {
		// Compresses whatever is currently at iconPath into a bitmap, returning null if anything
		// fails.
		Bitmap bitmap = null;
		try {
			try {
				bitmap = Compress.compressPicToBitmap(new File(iconPath));
			} catch (Exception e) {
				Log.e("checkImage", e.getMessage());
			}
		} catch (Throwable e) {
			// any further error is ignored
		}
		return bitmap;
	}

	/**
	 * 相册 或者相机  回调 处理图结果
	 * 
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled picker, are ignored for every request
		// code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PICK_PIC:// 相册选取返回数据
				checkImage(data);
				String fileName = data.getData().toString();
				if (fileName.startsWith("content://") || fileName.startsWith("file://")) {
					fileName = FileFromLocalUtil.getPath(this, data.getData());
				}
				startPhotoZoom(Uri.fromFile(new File(fileName)));
				break;
			case TAKE_PIC: {
				try {
					startPhotoZoom(Uri.fromFile(new File(iconPath)));
				} catch (Exception e) {
					Log.e("ClassDetailModifyActivity",
							"file saving..." + e.toString());
					}
				}
				break;
		
				// The crop result only continues when it carries extras. A Worker named "persona"
				// and an HttpHandle are built for each crop, and the message is passed straight to
				// handleMessage, which starts the upload.
				case 3: {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
					Bitmap bitmaps = extras
						.getParcelable("data");
						Log.d("img", "sava cut ....");
						thread = new Worker(
								JobChatApplication.getInstance(),
								"persona");
						httpHandler = new HttpHandle(
								thread.getLooper(), this);
						Message message = httpHandler.obtainMessage();
						httpHandler.handleMessage(message);
					}
				} else {
						Log.d("img", "data is null  .... ");
				}
				};

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.menu_addshare_publish, menu);
	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// Empty text blocks publishing. A null shareId asks for a new share, while a non-null
			// one edits mShare; after posting, control continues into default so the superclass
			// result is returned.
			case R.id.share_publish: {
				if (TextUtils.isEmpty(et_content.getText())) {
					ToastUtils.showToast(this, "分享内容不能为空！");
					result = false;
					break;
				}
				String shareId = null;
				if (mShare!=null) {
				    shareId = mShare.getId();
				}
				publishShare(et_content.getText().toString(),list, shareId);
			}
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Text past 500 characters is cut back, so pasting 520 characters keeps the first 500. The
		// setText call fires this method again, but the text is then exactly 500 long, so it does
		// not repeat.
		if (s.length() > 500) {
			String str = s.toString();
			et_content.setText(str.substring(0, 500));
			ToastUtils.showToast(this, "字数限制为500,超过了限制");
		}
	}
	
	UIhandler handler = new UIhandler();
	/**
	 * Created on the main thread, so every message is handled there; any progress dialog is
	 * dismissed before each case.
	 */
	class UIhandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		super.handleMessage(msg);
		DialogUtil.dissmissDialog();
		switch (msg.what) {
		case REQUEST_SUCCESS:
		    Toast.makeText(AddShareActivity.this, "发布成功", Toast.LENGTH_LONG).show();
		    Intent intent = new Intent();
		    // In edit mode the updated share is returned under RESULT_CODE_SHARE; in create mode
		    // only an "ischange" flag is returned with RESULT_OK.
		    if ("edit".equals(action)) {
			mShare.setContent(et_content.getText().toString());
			mShare.setImages(list);
			intent.putExtra("mShare", mShare);
			setResult(CodeConstans.RESULT_CODE_SHARE, intent);
		    } else if ("create".equals(action)) {
			intent.putExtra("ischange", true);
			setResult(RESULT_OK, intent);
		    }
		    finish();
		    break;
		case REQUEST_FAIL:
		    if (msg.obj != null) {
			Toast.makeText(AddShareActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
		    }
		    break;
		case UP_FAIL:
		    	Toast.makeText(AddShareActivity.this, "上传失败", Toast.LENGTH_LONG).show();
			break;
		case UP_SUCCESS:
		    	// The URL from a successful upload was posted to this same handler before
		    	// UP_SUCCESS, so it is already in list when the grid refreshes.
		    	adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
}
		
	}
	/**
	 * 向服务器上传 照片
	 */
	private final class HttpHandle extends Handler {

		private Context context;
		public HttpHandle(Looper looper, Context context) {
			super(looper);
			this.context = context;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DialogUtil.showProgressDialog(AddShareActivity.this, "数据上传中...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("email", Account.getLoginEmail(AddShareActivity.this));
					params.put("pwd", Account.getLoginPassWord(AddShareActivity.this));
					params.put("type", "share");
					File file = new File(iconPath);
					Map<String, File> fileParams = new HashMap<String, File>();
					fileParams.put("FileData", file);
					JSONObject result = null;
					try {
						JobChatLog.d("*---开始上传--");
						result = HttpCreater.post2Json(HttpCreater.requestWithoutSecretUrl("100", params), new HashMap<String, String>(), fileParams);
						JobChatLog.d("*---上传结束--" + result);
						if (result != null) {
							if (result.has("is_ok")) {
								// Here "is_ok" is read as an int, whereas publishShare compares it
								// as the string "1"; a response lacking "is_ok" sends no message
								// at all.
								if (result.getInt("is_ok") == 1) {
									if (result.has("img")) {
										final String img = result.getString("img");
										handler.post(new Runnable() {
											public void run() {
												list.add(img);
											}
										});
									}
									
									handler.sendEmptyMessage(UP_SUCCESS);
								} else {
									handler.sendEmptyMessage(UP_FAIL);
								}
							}
						} else {
							handler.sendEmptyMessage(UP_FAIL);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(UP_FAIL);
					}
				}
			}).start();
		}
	}

}
