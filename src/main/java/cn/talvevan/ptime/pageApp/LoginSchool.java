/*
 * Binds the signed-in account to school records, as a student (number, password and, when the
 * server asks, a captcha) or as a teacher (number, name, ID card). The spinner sets the user type;
 * for student types it calls getVcodePic, which fetches a session id and an optional captcha
 * image. That fetch sets sendVcode and loginButtonEnable, which the bind button reads when it
 * builds its POST. On success the binding is saved in the user_info preferences and
 * NewMainActivity.userIsVerified. Then the page either opens NewMainActivity or sets
 * bindSuccessBack and just finishes, depending on the from_app extra.
 */
package cn.talvevan.ptime.pageApp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.manager.ActivityManager;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Keeps the session id and captcha state from the last pre-request in fields so the bind click can
 * send them back with the student's credentials.
 */
public class LoginSchool extends BaseActivity {

	// 工具
	private Context context = this;
	/**
	 * Loading/exception overlay drawn over page_whole; its click handler retries the pre-request,
	 * so every exception layout shown here doubles as a retry button.
	 */
	private DynamicBox box;

	private String preferenceName = "user_info";
	private SharedPreferences sharedPreferencesLocal;
	private SharedPreferences.Editor editorLocal;
	/**
	 * The user_info file written after a successful bind with school_id, number, name, is_verified
	 * and is_teacher.
	 */
	private SharedPreferences sharedPreferencesUserInfo;
	private SharedPreferences.Editor editorUserInfo;
	private SharedPreferences sharedPreferencesFirstPref;
	private SharedPreferences.Editor editorFirstPref;

	// 临时变量
	private String sLoginName;
	private String sLoginPassword;
	private String sLoginVcode;
	/**
	 * Set from the pre response's exist field: true only when it is present and equals 1, false
	 * when it is absent, null or any other number.
	 */
	private boolean loginPreExist;
	/**
	 * Captcha image text from the pre response, or "" when the server sent null; an empty value
	 * means no captcha is needed.
	 */
	private String loginPrePicData;
	/**
	 * Sent back with the captcha so the server can match the answer to this pre-request; "" when
	 * the response had no session_id.
	 */
	private String loginPreSessionId;
	private String loginPreType;
	private String sendVcodeString;
	/**
	 * Starts true and stays true until a pre response without pic_data sets it false; it decides
	 * both whether the click demands a captcha and whether session_id and vcode go into the
	 * request.
	 */
	private boolean sendVcode = true;
	/**
	 * Gates the bind button; while false the click only shows a wait toast. A successful pre
	 * response sets it true.
	 */
	private boolean loginButtonEnable = true;
	private boolean isTeacher = false;
	/**
	 * Read from the user_id extra in onCreate, 0 when missing, and placed in the path of both bind
	 * URLs.
	 */
	private int userId = 0;
	/**
	 * Sent as user_type to both the pre and student bind requests; the default equals the value
	 * chosen for spinner position 0.
	 */
	private String userCustom = "DAX";
	/**
	 * From the from_app extra; picks which static token is sent as ptimeauth and whether success,
	 * home, "bind later" and back simply finish or open NewMainActivity.
	 */
	private boolean bindFromApp = false;

	// xml控件
	private LinearLayout linearLayoutWhole;
	private MaterialEditText editTextName;
	private MaterialEditText editTextPwd;
	private MaterialEditText editTextVcode;
	private MaterialEditText editTextTeacherIdCard;
	private MaterialEditText editTextTeacherName;
	private MaterialEditText editTextTeacherNum;
	private LinearLayout linearLayoutNameWrap;
	private LinearLayout linearLayoutPasswordWrap;
	private LinearLayout linearLayoutTeacherNameWrap;
	private LinearLayout linearLayoutTeacherNumWrap;
	private LinearLayout linearLayoutTeacherIdCardWrap;
	private LinearLayout linearLayoutVcodeWrap;
	private ImageView imageViewVcodeImage;
	private LinearLayout linearLayoutBind;
	private Spinner spinnerCustom;

	// spinner容器
	private ArrayAdapter<String> customAdapter;
	/**
	 * Spinner labels from a string-array resource; the listener maps positions 0 to 4 only, so any
	 * later item leaves the user type unchanged.
	 */
	private String[] customItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_school);

		// 添加activity进入
		ActivityManager activityManager = ActivityManager.getInstance();
		activityManager.pushOneActivity(this);

		// 获取信息
		Intent intent = getIntent();
		userId = intent.getIntExtra("user_id", 0);
		bindFromApp = intent.getBooleanExtra("from_app", false);

		// 加载控件
		linearLayoutWhole = (LinearLayout) findViewById(R.id.page_whole);

		// 加载动画盒子
		box = new DynamicBox(context, linearLayoutWhole);
		box.setLoadingMessage("请求验证中...");
		box.setOtherExceptionTitle("请求验证失败");
		box.setOtherExceptionMessage("点击重试");
		// A tap on the exception layout shows loading again and repeats the pre-request with the
		// current userCustom.
		box.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				box.showLoadingLayout();
				getVcodePic();
			}
		});

		// 设置标题
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("教务信息绑定");

		// 1.偏好设置
		// 存储偏好设置
		sharedPreferencesLocal = getSharedPreferences("local_setting", MODE_PRIVATE);
		editorLocal = sharedPreferencesLocal.edit();
		// 存储用户信息
		sharedPreferencesUserInfo = getSharedPreferences(preferenceName, MODE_PRIVATE);
		editorUserInfo = sharedPreferencesUserInfo.edit();
		// 存储是否是第一次登陆
		sharedPreferencesFirstPref = getSharedPreferences("first_pref", Context.MODE_PRIVATE);
		editorFirstPref = sharedPreferencesFirstPref.edit();

		// 2.加载控件
		editTextName = (MaterialEditText) findViewById(R.id.login_name);
		editTextPwd = (MaterialEditText) findViewById(R.id.login_password);
		editTextVcode = (MaterialEditText) findViewById(R.id.login_vcode);

		// 教师验证
		editTextTeacherIdCard = (MaterialEditText) findViewById(R.id.teacher_idcard);
		editTextTeacherName = (MaterialEditText) findViewById(R.id.teacher_name);
		editTextTeacherNum = (MaterialEditText) findViewById(R.id.teacher_num);

		// 包裹
		linearLayoutNameWrap = (LinearLayout) findViewById(R.id.school_num_wrap);
		linearLayoutPasswordWrap = (LinearLayout) findViewById(R.id.password_wrap);
		linearLayoutTeacherNameWrap = (LinearLayout) findViewById(R.id.teacher_name_wrap);
		linearLayoutTeacherNumWrap = (LinearLayout) findViewById(R.id.teacher_num_wrap);
		linearLayoutTeacherIdCardWrap = (LinearLayout) findViewById(R.id.teacher_idcard_wrap);
		linearLayoutVcodeWrap = (LinearLayout) findViewById(R.id.login_vcode_wrap);

		// 隐藏验证码
		linearLayoutVcodeWrap.setVisibility(View.GONE);

		// 验证码图片
		imageViewVcodeImage = (ImageView)findViewById(R.id.login_vcode_pic);
		// Tapping the captcha requests a fresh pre-request, which replaces both the image and the
		// stored session id.
		imageViewVcodeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getVcodePic();
			}
		});

		// spinner
		spinnerCustom = (Spinner) findViewById(R.id.id_custom_spinner);
		customItems = getResources().getStringArray(R.array.bind_school_id_custom_array);
		customAdapter = new ArrayAdapter<String>(this, R.layout.spinner_checked_text, customItems);
		spinnerCustom.setAdapter(customAdapter);
		spinnerCustom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 3 are student types: each sets its user_type code and re-runs the
				// pre-request for that type. Position 4 switches to the teacher form and makes no
				// pre-request.
				switch (position) {
					case 0:
						isTeacher = false;
						userCustom = "DAX";
						showStudentArea();
						getVcodePic();
						break;
					case 1:
						isTeacher = false;
						userCustom = "LIR";
						showStudentArea();
						getVcodePic();
						break;
					case 2:
						isTeacher = false;
						userCustom = "YAN15";
						showStudentArea();
						getVcodePic();
						break;
					case 3:
						isTeacher = false;
						userCustom = "YAN";
						showStudentArea();
						getVcodePic();
						break;
					case 4:
						isTeacher = true;
						userCustom = "TEA";
						showTeacherArea();
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// 登录按钮
		linearLayoutBind = (LinearLayout) findViewById(R.id.login_button);
		linearLayoutBind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loginButtonEnable) {
					sLoginName = editTextName.getText().toString();
					sLoginPassword = editTextPwd.getText().toString();
					sLoginVcode = editTextVcode.getText().toString();
					// Empty name or password stops a student bind; the teacher branch skips this
					// check and sends its three fields even when empty.
					if (!(sLoginName.length() > 0 && sLoginPassword.length() > 0) && !isTeacher) {
						Toast.makeText(LoginSchool.this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
					} else {
						if (isTeacher) {
							// 老师用户
							box.setLoadingMessage("验证中");
							box.showLoadingLayout();
							String teacherSchoolId = editTextTeacherNum.getText().toString();
							String teacherName = editTextTeacherName.getText().toString();
							String teacherIdCard = editTextTeacherIdCard.getText().toString();
							AsyncHttpClient clientBindTeacher = new AsyncHttpClient();
							// With no user_id extra the path holds 0.
							String urlBindTeacher = "https://api.school-bind.example/api/user/" + userId + "/ysu/teacher/verify";
							RequestParams paramsBindTeacher = new RequestParams();
							paramsBindTeacher.put("school_id", teacherSchoolId);
							paramsBindTeacher.put("name", teacherName);
							paramsBindTeacher.put("id_num", teacherIdCard);
							// Whole seconds since the epoch, e.g. 12345678 ms becomes 12345, sent
							// as the clientdate header.
							long secends = System.currentTimeMillis() / 1000;
							clientBindTeacher.addHeader("clientdate", "" + String.valueOf(secends));
							// The token comes from NewMainActivity when opened from inside the
							// app, otherwise from LoginActivity.
							if (bindFromApp) {
								clientBindTeacher.addHeader("ptimeauth", NewMainActivity.userToken);
							} else {
								clientBindTeacher.addHeader("ptimeauth", LoginActivity.userToken);
							}
							clientBindTeacher.post(urlBindTeacher, paramsBindTeacher, new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int i, Header[] headers, byte[] bytes) {
									// Only 200 and 201 are parsed; any other success code is
									// reported as a server error.
									if (i == 200 || i == 201) {
										String result = new String(bytes);
										try {
											JSONObject jsonObjectResult = new JSONObject(result);
											// getBoolean throws when "error" is missing or not
											// boolean, which lands in the catch below.
											boolean errorCheck = jsonObjectResult.getBoolean("error");
											if (errorCheck) {
												// 错误信息
												Toast.makeText(context, jsonObjectResult.getString("message"), Toast.LENGTH_SHORT).show();
												// getVcodePic shows the loading layout again and
												// hides it once a new captcha arrives.
												getVcodePic();
											} else {
												// 取出老师的信息，保存下来
												JSONObject jsonObjectTarget = jsonObjectResult.getJSONObject("result");
												String resultSchoolId = jsonObjectTarget.getString("school_id");
												String resultName = jsonObjectTarget.getString("name");
												// The teacher's number from the server is saved
												// under both school_id and number.
												editorUserInfo.putString("school_id", resultSchoolId);
												editorUserInfo.putString("number", resultSchoolId);
												editorUserInfo.putString("name", resultName);
												editorUserInfo.putInt("is_verified", 1);
												editorUserInfo.putInt("is_teacher", 1);
												editorUserInfo.commit();
												NewMainActivity.userIsVerified = 1;
												Toast.makeText(context, "绑定成功", Toast.LENGTH_SHORT).show();
												// Opened from login: start the main page and leave.
												// Opened from the app: set a flag on NewMainActivity
												// and return to it.
												if (!bindFromApp) {
													// 跳转到主界面
													Intent intentMain = new Intent(context, NewMainActivity.class);
													startActivity(intentMain);
													finish();
												} else {
													NewMainActivity.bindSuccessBack = true;
													finish();
												}
											}
										} catch (Exception e) {
											box.hideAll();
											Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
											getVcodePic();
										}
									} else {
										box.hideAll();
										Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
										getVcodePic();
									}
								}

								@Override
								public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
									// A 401 goes to Constant.intoLogin; any other failure hides
									// the overlay, shows a toast and fetches a new captcha.
									if (i == 401) {
										Constant.intoLogin(context);
									} else {
										box.hideAll();
										Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
										getVcodePic();
									}
								}
							});
						} else {
							// 学生验证
							// 先判断验证码是否需要进行的循环
							if (sendVcode) {
								if (sLoginVcode.length() > 0) {
									if (!(sLoginVcode.length() >= 4)) {
										Toast.makeText(context, "请输入完整的验证码", Toast.LENGTH_SHORT).show();
										return;
									}
								} else {
									Toast.makeText(context, "验证码不能为空", Toast.LENGTH_SHORT).show();
									return;
								}
							}
							box.setLoadingMessage("验证中");
							box.showLoadingLayout();
							// 向服务器发送请求
							AsyncHttpClient clientBindStudent = new AsyncHttpClient();
							String urlBindStudent = "https://api.school-bind.example/api/user/" + userId + "/ysu/verify";
							RequestParams paramsBindStudent = new RequestParams();
							paramsBindStudent.put("school_id", sLoginName);
							paramsBindStudent.put("password", sLoginPassword);
							// When the last pre response had no captcha, neither session_id nor
							// vcode is sent.
							if (sendVcode) {
								paramsBindStudent.put("session_id", loginPreSessionId);
								paramsBindStudent.put("vcode", sLoginVcode);
							}
							paramsBindStudent.put("user_type", userCustom);
							long secends = System.currentTimeMillis() / 1000;
							clientBindStudent.addHeader("clientdate", "" + String.valueOf(secends));
							if (bindFromApp) {
								clientBindStudent.addHeader("ptimeauth", NewMainActivity.userToken);
							} else {
								clientBindStudent.addHeader("ptimeauth", LoginActivity.userToken);
							}
							clientBindStudent.post(urlBindStudent, paramsBindStudent, new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int i, Header[] headers, byte[] bytes) {
									if (i == HttpStatus.SC_OK || i == HttpStatus.SC_CREATED) {
										String result = new String(bytes);
										try {
											JSONObject jsonObject = new JSONObject(result);
											boolean errorCheck = jsonObject.getBoolean("error");
											if (errorCheck) {
												box.hideAll();
												Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
												getVcodePic();
											} else {
												JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
												// 保存用户信息
												editorUserInfo.putString("school_id", sLoginName);
												editorUserInfo.putString("number", sLoginName);
												editorUserInfo.putString("name", jsonObjectResult.getString("name"));
												editorUserInfo.putInt("is_verified", 1);
												editorUserInfo.putInt("is_teacher", 0);
												editorUserInfo.commit();
												NewMainActivity.userIsVerified = 1;
												Toast.makeText(context, "绑定成功", Toast.LENGTH_SHORT).show();
												if (!bindFromApp) {
													// 跳转到主界面
													Intent intentMain = new Intent(context, NewMainActivity.class);
													startActivity(intentMain);
													finish();
												} else {
													NewMainActivity.bindSuccessBack = true;
													finish();
												}
											}
										} catch (Exception e) {
											box.hideAll();
											e.printStackTrace();
											Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
											getVcodePic();
										}
									} else {
										box.hideAll();
										Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
										getVcodePic();
									}
								}

								@Override
								public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
									// Same 401 handling as the teacher branch, after logging the
									// throwable.
									throwable.printStackTrace();
									if (i == 401) {
										Constant.intoLogin(context);
									} else {
										box.hideAll();
										Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
										getVcodePic();
									}
								}
							});
						}
					}
				} else {
					Toast.makeText(LoginSchool.this, "等待获取验证码", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Shows the captcha row even before the new pre response arrives; getVcodePic hides it if that
	 * response has no pic_data.
	 */
	public void showStudentArea() {
		linearLayoutTeacherIdCardWrap.setVisibility(View.GONE);
		linearLayoutTeacherNumWrap.setVisibility(View.GONE);
		linearLayoutTeacherNameWrap.setVisibility(View.GONE);
		linearLayoutNameWrap.setVisibility(View.VISIBLE);
		linearLayoutPasswordWrap.setVisibility(View.VISIBLE);
		linearLayoutVcodeWrap.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the captcha row along with name and password, so the teacher form never shows a
	 * captcha.
	 */
	public void showTeacherArea() {
		linearLayoutTeacherIdCardWrap.setVisibility(View.VISIBLE);
		linearLayoutTeacherNumWrap.setVisibility(View.VISIBLE);
		linearLayoutTeacherNameWrap.setVisibility(View.VISIBLE);
		linearLayoutNameWrap.setVisibility(View.GONE);
		linearLayoutPasswordWrap.setVisibility(View.GONE);
		linearLayoutVcodeWrap.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause are both forwarded to MobclickAgent so it sees this page's sessions.
		MobclickAgent.onResume(context);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(context);
	}

	// pre预登录
	public void getVcodePic() {
		// Pre-request run on spinner selection, captcha taps, retry taps and after failed binds:
		// it asks for a session for userCustom and updates the captcha image, session id and
		// sendVcode from the reply.
		box.showLoadingLayout();
		AsyncHttpClient clientLoginPre = new AsyncHttpClient();
		// 20 * 1000 = 20000 ms timeout for this request only; the bind requests use the client
		// default.
		clientLoginPre.setTimeout(20 * 1000);
		String urlLoginPre = "https://api.school-bind.example/api/user/ysu/pre";
		RequestParams paramsLoginPre = new RequestParams();
		paramsLoginPre.put("user_type", userCustom);
		long secends = System.currentTimeMillis() / 1000;
		clientLoginPre.addHeader("clientdate", "" + String.valueOf(secends));
		if (bindFromApp) {
			clientLoginPre.addHeader("ptimeauth", NewMainActivity.userToken);
		} else {
			clientLoginPre.addHeader("ptimeauth", LoginActivity.userToken);
		}
		clientLoginPre.get(urlLoginPre, paramsLoginPre, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				if (i == HttpStatus.SC_OK || i == HttpStatus.SC_CREATED) {
					// The overlay is hidden before parsing; any parse or server error below brings
					// up the exception layout instead.
					box.hideAll();
					String loginPreResults = new String(bytes);
					try {
						JSONObject jsonObject = new JSONObject(loginPreResults);
						boolean loginPreError = jsonObject.getBoolean("error");
						if (!loginPreError) {
							// 正常返回pre信息
							JSONObject resultObject = jsonObject.getJSONObject("result");
							boolean isExist = false;
							// A missing or null exist leaves isExist false; getInt throws on a
							// non-numeric value and falls to the outer catch.
							if (!resultObject.isNull("exist")) {
								if (resultObject.getInt("exist") == 1) {
									isExist = true;
								} else {
									isExist = false;
								}
							}
							loginPreExist = isExist;
							loginPrePicData = resultObject.isNull("pic_data") ? "" : resultObject.getString("pic_data");
							loginPreSessionId = resultObject.isNull("session_id") ? "" : resultObject.getString("session_id");

							// Non-empty pic_data means a captcha is required.
							if (loginPrePicData.length() > 0) {
								// The first 22 characters are dropped before decoding; a string
								// shorter than 22 throws and ends in the outer catch with the
								// exception layout.
								loginPrePicData = loginPrePicData.substring(22);
								loginPrePicData = loginPrePicData.replace("=", " ");
								try {
									// A Base64 error shows the exception layout, yet sendVcode is
									// still set true. Bytes that BitmapFactory cannot decode give
									// a null bitmap, not an exception.
									byte[] byteIcon = Base64.decode(loginPrePicData, Base64.NO_WRAP);
									Bitmap b = BitmapFactory.decodeByteArray(byteIcon, 0, byteIcon.length);
									imageViewVcodeImage.setImageBitmap(b);
								} catch (Exception e) {
									e.printStackTrace();
									box.showExceptionLayout();
								}
								// 需要验证码
								sendVcode = true;
							} else {
								// 不需要验证码
								sendVcode = false;
								// No captcha: the row is hidden and the next student bind skips
								// the captcha check.
								linearLayoutVcodeWrap.setVisibility(View.GONE);
							}
							loginButtonEnable = true;
						} else {
							// 从服务器获取错误
							box.showExceptionLayout();
							Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						box.showExceptionLayout();
						Toast.makeText(context, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
					}
				} else {
					box.showExceptionLayout();
					Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				// 401 goes to Constant.intoLogin, as in both bind requests.
				if (i == 401) {
					Constant.intoLogin(context);
				} else {
					throwable.printStackTrace();
					box.showExceptionLayout();
					Toast.makeText(context, "网络请求出错，请检查网络", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void backLogin() {
		// Opens LoginActivity and closes this page.
		Intent intentLogin = new Intent(this, LoginActivity.class);
		startActivity(intentLogin);
		finish();
	}

	public void backLoginSchool() {
		// Starts a fresh LoginSchool with no extras, so that instance has user_id 0 and from_app
		// false.
		Intent intentLoginSchool = new Intent(this, LoginSchool.class);
		startActivity(intentLoginSchool);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login_school, menu);
		menu.findItem(R.id.bind_later);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and "bind later" do the same thing: finish when opened from the app, otherwise go
		// to the main page. Both still fall through to the superclass.
		switch (item.getItemId()) {
			// 返回
			case android.R.id.home:
				if (bindFromApp) {
					finish();
				} else {
					goMain();
				}
				break;
			case R.id.bind_later:
				if (bindFromApp) {
					finish();
				} else {
					goMain();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here with the same choice as the menu items, so the default back
		// handling never runs for this key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (bindFromApp) {
				finish();
			} else {
				goMain();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void goMain() {
		// Starts NewMainActivity and finishes this page, so back from the main page does not
		// return here.
		Intent intent = new Intent(context, NewMainActivity.class);
		startActivity(intent);
		finish();
	}
}
