/*
 * Holds a user's profile as an entity registered in DaoSession: ids, uname, email, password,
 * level, department, job title, names, contact numbers, avatar, company, sex, region fields,
 * address and a sort letter. Besides the no-argument, key-only, three-field and all-field
 * constructors, one constructor parses a JSON object. It copies each key that is present into a
 * field and leaves absent ones null. That parser applies keys in a fixed order, so where two keys
 * feed one field the later one wins. sortLetters and isRegister are never set from JSON.
 */
package com.solsazo.jobchat.dao;

import com.solsazo.jobchat.entity.MEntity;
import com.solsazo.jobchat.util.ExceptionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户信息
 * 
 */
public class User extends MEntity {

	/**
	 * Local row key; userId below holds the id string taken from the "uid" or "id" JSON key.
	 */
	private Long id;
	private String userId;
	private String uname;
	private String email;
	private String password;
	private String level;
	/**
	 * Filled only by the all-field constructor or setIsRegister; the JSON constructor leaves it
	 * null.
	 */
	private String isRegister;
	private String departmentId;
	private String departmentName;
	private String jobTitle;
	private String realName;
	private String englishName;
	private String birthday;
	private String QQNumber;
	private String phoneNumber;
	private String userAvatar;
	private String companyId;
	private String sex;
	private String weichat;
	private String region_lv1;
	private String region_lv2;
	private String region_lv3;
	private String region_lv4;
	private String address;
	/**
	 * Never set by the JSON constructor; only the all-field constructor or setSortLetters fills
	 * it.
	 */
	private String sortLetters;

	public User() {
	}

	/**
	 * Builds a light entry with only the id string, real name and avatar; everything else,
	 * including uname, stays null.
	 */
	public User(String userId, String realName, String userAvatar) {
		this.userId = userId;
		this.realName = realName;
		this.userAvatar = userAvatar;
	}

	public User(Long id) {
		this.id = id;
	}

	/**
	 * A null argument yields a user with every field null. Otherwise each field is copied only
	 * when its key exists, so absent keys leave it null, except uname, which defaults to an empty
	 * string. If any getString throws JSONException, the fields set before it stay set and the
	 * rest stay null. The constructor still completes after ExceptionUtil handles the error.
	 */
	public User(JSONObject jsonString) {
		try {
			if (jsonString != null) {
				// When both "uid" and "id" are present, "id" wins because it is applied afterward,
				// and it is applied once more further down.
				if (jsonString.has("uid")) {
					setUserId(jsonString.getString("uid"));
				}
				if (jsonString.has("id")) {
					setUserId(jsonString.getString("id"));
				}
				if (jsonString.has("email")) {
					setEmail(jsonString.getString("email"));
				}
				// The only field given a default: a missing "uname" key yields "" rather than
				// null.
				if (jsonString.has("uname")) {
					setUname(jsonString.getString("uname"));
				} else {
					setUname("");
				}

				if (jsonString.has("company_id")) {
					setCompanyId(jsonString.getString("company_id"));
				}
				if (jsonString.has("department_id")) {
					setDepartmentId(jsonString.getString("department_id"));
				}
				// A department_name that is null or the text "null" becomes "客户", and any other
				// value is copied as is; if the key is absent entirely, departmentName stays null.
				if (jsonString.has("department_name")) {
					if (jsonString.getString("department_name") != null) {
						if (jsonString.getString("department_name").equals(
								"null")) {
							setDepartmentName("客户");
						} else {
							setDepartmentName(jsonString
									.getString("department_name"));
						}
					} else {
						setDepartmentName("客户");
					}
				}

				// A "logo" key, applied after this, overwrites "user_avatar"; for example
				// {"user_avatar":"a","logo":"b"} ends with userAvatar "b".
				if (jsonString.has("user_avatar")) {
					setUserAvatar(jsonString.getString("user_avatar"));
				}
				if (jsonString.has("logo")) {
					setUserAvatar(jsonString.getString("logo"));
				}

				if (jsonString.has("real_name")) {
					setRealName(jsonString.getString("real_name"));
				}

				if (jsonString.has("level")) {
					setLevel(jsonString.getString("level"));
				}

				if (jsonString.has("sex")) {
					setSex(jsonString.getString("sex"));
				}
				if (jsonString.has("logo")) {
					setUserAvatar(jsonString.getString("logo"));
				}

				if (jsonString.has("mobile")) {
					setPhoneNumber(jsonString.getString("mobile"));
				}

				// The "position" key fills jobTitle.
				if (jsonString.has("position")) {
					setJobTitle(jsonString.getString("position"));
				}

				// The key read is spelled "brithday", matching JsonConstans.BRITHDAY, and its
				// value goes into birthday.
				if (jsonString.has("brithday")) {
					setBirthday(jsonString.getString("brithday"));
				}

				if (jsonString.has("qq")) {
					setQQNumber(jsonString.getString("qq"));
				}
				if (jsonString.has("id")) {
					setUserId(jsonString.getString("id"));
				}
				if (jsonString.has("pwd")) {
					setPassword(jsonString.getString("pwd"));
				}

				if (jsonString.has("english_name")) {
					setEnglishName(jsonString.getString("english_name"));
				}

				if (jsonString.has("weichat")) {
					setWeichat(jsonString.getString("weichat"));
				}
				// The region fields do not all come from region keys: "note" fills region_lv1 and
				// "is_effect" fills region_lv2, while region_lv3 and region_lv4 use same-named
				// keys.
				if (jsonString.has("note")) {
					setRegion_lv1(jsonString.getString("note"));
				}
				if (jsonString.has("is_effect")) {
					setRegion_lv2(jsonString.getString("is_effect"));
				}
				if (jsonString.has("region_lv3")) {
					setRegion_lv3(jsonString.getString("region_lv3"));
				}
				if (jsonString.has("region_lv4")) {
					setRegion_lv4(jsonString.getString("region_lv4"));
				}
				
				if (jsonString.has("address")) {
					setAddress(jsonString.getString("address"));
				}
				
			}
		} catch (JSONException e) {
			ExceptionUtil.handleException(e);
		}
	}

	/**
	 * Takes every column in field order; the parameter is_register is stored in isRegister.
	 */
	public User(Long id, String userId, String uname, String email,
			String password, String level, String is_register,
			String departmentId, String departmentName, String jobTitle,
			String realName, String englishName, String birthday,
			String QQNumber, String phoneNumber, String userAvatar,
			String companyId, String sex, String weichat, String region_lv1,
			String region_lv2, String region_lv3, String region_lv4,
			String address, String sortLetters) {
		this.id = id;
		this.userId = userId;
		this.uname = uname;
		this.email = email;
		this.password = password;
		this.level = level;
		this.isRegister = is_register;
		this.departmentId = departmentId;
		this.departmentName = departmentName;
		this.jobTitle = jobTitle;
		this.realName = realName;
		this.englishName = englishName;
		this.birthday = birthday;
		this.QQNumber = QQNumber;
		this.phoneNumber = phoneNumber;
		this.userAvatar = userAvatar;
		this.companyId = companyId;
		this.sex = sex;
		this.weichat = weichat;
		this.region_lv1 = region_lv1;
		this.region_lv2 = region_lv2;
		this.region_lv3 = region_lv3;
		this.region_lv4 = region_lv4;
		this.address = address;
		this.sortLetters = sortLetters;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getIsRegister() {
		return isRegister;
	}

	public void setIsRegister(String is_register) {
		this.isRegister = is_register;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getQQNumber() {
		return QQNumber;
	}

	public void setQQNumber(String QQNumber) {
		this.QQNumber = QQNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getWeichat() {
		return weichat;
	}

	public void setWeichat(String weichat) {
		this.weichat = weichat;
	}

	public String getRegion_lv1() {
		return region_lv1;
	}

	public void setRegion_lv1(String region_lv1) {
		this.region_lv1 = region_lv1;
	}

	public String getRegion_lv2() {
		return region_lv2;
	}

	public void setRegion_lv2(String region_lv2) {
		this.region_lv2 = region_lv2;
	}

	public String getRegion_lv3() {
		return region_lv3;
	}

	public void setRegion_lv3(String region_lv3) {
		this.region_lv3 = region_lv3;
	}

	public String getRegion_lv4() {
		return region_lv4;
	}

	public void setRegion_lv4(String region_lv4) {
		this.region_lv4 = region_lv4;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

}
