/*
 * Holds the string names of user-interaction events, grouped by screen: offline download, cloud
 * parsing of local files, the document management list and details, the recent list with its menu
 * and bottom actions, the reader, reading settings, launch, registration, login, payment and the
 * personal center. Every member is a public static final String, so callers read the fields
 * directly and the class carries no state or behavior. Most values spell their own field name.
 * Changing a value therefore changes the name that consumers receive, while renaming a field alone
 * does not.
 */
package com.bravizo.doc88lib.variate;

/**
 * The fields are compile-time constants, so Java inlines them into the classes that use them, and
 * callers must be recompiled to see a changed value.
 */
public class AnalyticsEvents {
	//离线阅读相关
	public static final String DOC_DOWNLOAD_CLICK = "DOC_DOWNLOAD_CLICK";
	/**{"描述":"下载成功"}*/
	public static final String DOC_DOWNLOAD_SUCCESS = "DOC_DOWNLOAD_SUCCESS";
	/**{"描述":"下载失败"}*/
	public static final String DOC_DOWNLOAD_FAILED = "DOC_DOWNLOAD_FAILED";
	
	//本地文档云解析
	public static final String LOCAL_LOCAL_CLOUD_PARSE_CLICK = "LOCAL_LOCAL_CLOUD_PARSE_CLICK";
	
	//文档管理 - 文档列表
	/**{"描述":"按文档类型筛选：全部、本地、云文档"}*/
	public static final String DAOKE_FILTER_FRO_ALL_CLICK = "DAOKE_FILTER_FRO_ALL_CLICK";
	/**
	 * These are companions of the "all" filter above, one each for the local-only and cloud-only
	 * document type filters. Together the three names cover every choice that the comment above
	 * lists.
	 */
	public static final String DAOKE_FILTER_FRO_LOCAL_CLICK = "DAOKE_FILTER_FRO_LOCAL_CLICK";
	public static final String DAOKE_FILTER_FRO_CLOUD_CLICK = "DAOKE_FILTER_FRO_CLOUD_CLICK";
	
	/**
	 * These are sort or filter choices on the document list; each choice has its own event whose
	 * value matches its field name.
	 */
	public static final String DAOKE_FILTER_TIME_CLICK = "DAOKE_FILTER_TIME_CLICK";
	public static final String DAOKE_FILTER_PAGENUMBER_CLICK = "DAOKE_FILTER_PAGENUMBER_CLICK";
	public static final String DAOKE_FILTER_YINXU_CLICK = "DAOKE_FILTER_YINXU_CLICK";
	
	/**{"描述":"点击选择按钮"}*/
	public static final String DAOKE_SELECT_CLICK = "DAOKE_SELECT_CLICK";
	/**{"描述":"点击上传按钮"}*/
	public static final String DAOKE_UPLOAD_CLICK = "DAOKE_UPLOAD_CLICK";
	/**{"描述":"点击新建文件夹按钮"}*/
	public static final String DAOKE_FOLDER_CREATE_CLICK = "DAOKE_FOLDER_CREATE_CLICK";
	/**{"描述":"新建文件夹并移动"}*/
	public static final String DAOKE_FOLDER_CREATE_MOVE_CLICK = "DAOKE_FOLDER_CREATE_MOVE_CLICK";
	/**{"描述":"新建文件夹并上传"}*/
	public static final String DAOKE_FOLDER_CREATE_UPLOAD_CLICK = "DAOKE_FOLDER_CREATE_UPLOAD_CLICK";
	/**{"描述":"点击搜索按钮"}*/
	public static final String DAOKE_SEARCH_CLICK = "DAOKE_SEARCH_CLICK";
	// ---操作文件夹
		/**{"描述":"点击打开文件夹"}*/
		public static final String DAOKE_FOLDER_OPEN_CLICK = "DAOKE_FOLDER_OPEN_CLICK";
		/**{"描述":"删除文件夹"}*/
		public static final String DAOKE_FOLDER_DELETE_CLICK = "DAOKE_FOLDER_DELETE_CLICK";
		/**{"描述":"重命名文件夹"}*/
		public static final String DAOKE_FOLDER_RENAME_CLICK = "DAOKE_FOLDER_RENAME_CLICK";
	// ---操作文档
		/**{"描述":"点击打开文档"}*/
		public static final String DAOKE_DOC_OPEN_CLICK = "DAOKE_DOC_OPEN_CLICK";
		/**{"描述":"删除文档"}*/
		public static final String DAOKE_DOC_DELETE_CLICK = "DAOKE_DOC_DELETE_CLICK";
		/**{"描述":"重命名文档"}*/
		public static final String DAOKE_DOC_RENAME_CLICK = "DAOKE_DOC_RENAME_CLICK";
	
	//文档管理 - 文档详情
		/**{"描述":"点击打开文档"}*/
		public static final String DAOKE_DOC_INFO_OPEN_CLICK = "DAOKE_DOC_INFO_OPEN_CLICK";
		/**{"描述":"删除文档"}*/
		public static final String DAOKE_DOC_INFO_DELETE_CLICK = "DAOKE_DOC_INFO_DELETE_CLICK";
		/**{"描述":"重命名文档"}*/
		public static final String DAOKE_DOC_INFO_RENAME_CLICK = "DAOKE_DOC_INFO_RENAME_CLICK";
		/**{"描述":"查看文档详情"}*/
		public static final String DAOKE_DOC_INFO_CLICK = "DAOKE_DOC_INFO_CLICK";
		
	//最近列表
		/**{"描述":"搜索按钮"}*/
		public static final String RECENT_SEARCH_CLICK = "RECENT_SEARCH_CLICK";
		/**{"描述":"选择按钮"}*/
		public static final String RECENT_SELECT_CLICK = "RECENT_SELECT_CLICK";
		/**{"描述":"文档筛选"}*/
		public static final String RECENT_FILTER_CLICK = "RECENT_FILTER_CLICK";
		/**{"描述":"格式筛选"}*/
		public static final String DAOKE_FORMAT_FILTER_CLICK = "DAOKE_FORMAT_FILTER_CLICK";
		/**{"描述":"排序"}*/
		public static final String RECENT_UP_DOWN_CLICK = "RECENT_UP_DOWN_CLICK";
		/**{"描述":"列表模式切换（封面、列表、缩略）"}*/
		public static final String RECENT_MODE_COVER_CLICK = "RECENT_MODE_COVER_CLICK";
		/**
		 * These are companions of the cover-mode event above for list mode and thumbnail mode, one
		 * event per mode so that each switch is counted on its own.
		 */
		public static final String RECENT_MODE_LIST_CLICK = "RECENT_MODE_LIST_CLICK";
		public static final String RECENT_MODE_THUMB_CLICK = "RECENT_MODE_THUMB_CLICK";
		/**{"描述":"最近打开"}*/
		public static final String RECENT_DOC_OPEN_CLICK = "RECENT_DOC_OPEN_CLICK";
		
	//最近列表菜单
		/**{"描述":"菜单"}*/
		public static final String RECENT_DOC_INFO_CLICK = "RECENT_DOC_INFO_CLICK";
		/**{"描述":"打开"}*/
		public static final String RECENT_DOC_INFO_OPEN_CLICK = "RECENT_DOC_INFO_OPEN_CLICK";
		/**{"描述":"分享"}*/
		public static final String RECENT_DOC_INFO_SHARE_CLICK = "RECENT_DOC_INFO_SHARE_CLICK";
		/**{"描述":"下载"}*/
		public static final String RECENT_DOC_INFO_DOWNLOAD_CLICK = "RECENT_DOC_INFO_DOWNLOAD_CLICK";
		/**{"描述":"删除"}*/
		public static final String RECENT_DOC_INFO_DELETE_CLICK = "RECENT_DOC_INFO_DELETE_CLICK";
		/**{"描述":"重命名"}*/
		public static final String RECENT_DOC_INFO_RENAME_CLICK = "RECENT_DOC_INFO_RENAME_CLICK";
		
	//最近列表操作 底部
		/**{"描述":"本地文档"}*/
		public static final String RECENT_OPERATION_LOCAL_CLICK = "RECENT_OPERATION_LOCAL_CLICK";
		/**{"描述":"PDF提取合并"}*/
		public static final String RECENT_OPERATION_PDF_EXTRACT_MERGE_CLICK = "RECENT_OPERATION_PDF_EXTRACT_MERGE_CLICK";
		/**{"描述":"PDF扫描"}*/
		public static final String RECENT_OPERATION_PDF_SCAN_CLICK = "RECENT_OPERATION_PDF_SCAN_CLICK";
		/**{"描述":"扫描二维码"}*/
		public static final String RECENT_OPERATION_CODE_SCAN_CLICK = "RECENT_OPERATION_CODE_SCAN_CLICK";
		/**{"描述":"电脑传输"}*/
		public static final String RECENT_OPERATION_PC_TRANSFER_CLICK = "RECENT_OPERATION_PC_TRANSFER_CLICK";
		/**{"描述":"本地浏览器"}*/
		public static final String RECENT_OPERATION_LOCAL_BROWSER_CLICK = "RECENT_OPERATION_LOCAL_BROWSER_CLICK";
		/**{"描述":"功能菜单"}*/
		public static final String RECENT_OPERATION_DOC88_CLICK = "RECENT_OPERATION_DOC88_CLICK";
		/**{"描述":"自动入库"}*/
		public static final String RECENT_OPERATION_LOCAL_AUTO_CLICK = "RECENT_OPERATION_LOCAL_AUTO_CLICK";

	// 阅读器
		/**{"描述":"文档搜索"}*/
		public static final String DOC_SEARCH_CLICK = "DOC_SEARCH_CLICK";
		/**{"描述":"上传某一文档"}*/
		public static final String DOC_UPLOAD_CLICK = "DOC_UPLOAD_CLICK";
		/**{"描述":"上传某一文档成功"}*/
		public static final String DOC_UPLOAD_SUCCESS = "DOC_UPLOAD_SUCCESS";
		/**{"描述":"上传某一文档失败"}*/
		public static final String DOC_UPLOAD_FAILED = "DOC_UPLOAD_FAILED";
	
		/**{"描述":"点击分享"}*/
		public static final String DOC_SHARE_CLICK = "DOC_SHARE_CLICK";
		/**{"描述":"点击资讯源"}*/
		public static final String DOC_SHARE_ORIGIN_CLICK = "DOC_SHARE_ORIGIN_CLICK";
		/**{"描述":"点击书签"}*/
		public static final String DOC_INDEX_MARK_CLICK = "DOC_INDEX_MARK_CLICK";
		/**
		 * This is the TXT_ counterpart of the bookmark-list event above. The class keeps separate
		 * DOC_ and TXT_ names for viewing, adding and deleting bookmarks, and for search and
		 * share.
		 */
		public static final String TXT_INDEX_MARK_CLICK = "TXT_INDEX_MARK_CLICK";
		/**{"描述":"增加书签"}*/
		public static final String DOC_MARK_ADD_CLICK = "DOC_MARK_ADD_CLICK";
		/**
		 * This is the TXT_ counterpart of adding a bookmark.
		 */
		public static final String TXT_MARK_ADD_CLICK = "TXT_MARK_ADD_CLICK";
		/**{"描述":"删除书签"}*/
		public static final String DOC_MARK_DELETE_CLICK = "DOC_MARK_DELETE_CLICK";
		/**
		 * This is the TXT_ counterpart of deleting a bookmark.
		 */
		public static final String TXT_MARK_DELETE_CLICK = "TXT_MARK_DELETE_CLICK";
		
		/**{"描述":"阅读器——搜索"}*/
		public static final String TXT_SEARCH_CLICK = "TXT_SEARCH_CLICK";
		/**{"描述":"点击分享"}*/
		public static final String TXT_SHARE_CLICK = "TXT_SHARE_CLICK";
		/**{"描述":"点击资讯源"}*/
		public static final String TXT_SHARE_ORIGIN_CLICK = "TXT_SHARE_ORIGIN_CLICK";
		
		
	
	//阅读设置
		
		/**{"描述":"关闭阅读常亮"}*/
		public static final String PERSONAL_SETTING_READING_ALWAYS_BRIGHT_OFF = "PERSONAL_SETTING_READING_ALWAYS_BRIGHT_OFF";
		/**{"描述":"打开阅读常亮"}*/
		public static final String PERSONAL_SETTING_READING_ALWAYS_BRIGHT_ON = "PERSONAL_SETTING_READING_ALWAYS_BRIGHT_ON";
		/**{"描述":"点击夜间模式按钮"}*/
		public static final String DOC_NIGHT_MODE_CLICK = "DOC_NIGHT_MODE_CLICK";
		/**{"描述":"点击翻动纵向"}*/
		public static final String DOC_PAGE_TURN_MODE_VERTICAL_CLICK = "DOC_PAGE_TURN_MODE_VERTICAL_CLICK";
		/**{"描述":"点击翻页横向"}*/
		public static final String DOC_PAGE_TURN_MODE_HORIZONTAL_CLICK = "DOC_PAGE_TURN_MODE_HORIZONTAL_CLICK";
	
	//打开应用
		/**{"描述":"打开应用"}*/
		public static final String APP_LAUNCH = "APP_LAUNCH";
	//注册相关
		/**{"描述":"注册页面中点击注册按钮"}*/
		public static final String REGISTER_BTN_CLICK = "REGISTER_BTN_CLICK";
		/**{"描述":"注册成功"}*/
		public static final String REGISTER_SUCCESS = "REGISTER_SUCCESS";
	//登陆相关
		/**{"描述":"登陆页面中点击登录按钮"}*/
		public static final String LOGIN_NORMAL_BTN_CLICK = "LOGIN_NORMAL_BTN_CLICK";
		/**{"描述":"账号密码登陆成功"}*/
		public static final String LOGIN_NORMAL_SUCCESS = "LOGIN_NORMAL_SUCCESS";
		
		/**{"描述":"微信登录按钮点击"}*/
		public static final String LOGIN_WEIXIN_BTN_CLICK = "LOGIN_WEIXIN_BTN_CLICK";
		/**{"描述":"微信登陆成功"}*/
		public static final String LOGIN_WEIXIN_SUCCESS = "LOGIN_WEIXIN_SUCCESS";
		
	//支付相关
		/**{"描述":"点击支付"}*/
		public static final String CHARGE_CLICK = "CHARGE_CLICK";
		/**{"描述":"支付成功"}*/
		public static final String CHARGE_SUCCESS = "CHARGE_SUCCESS";
		/**{"描述":"支付失败"}*/
		public static final String CHARGE_FAILED = "CHARGE_FAILED";
	
		
		/**{"描述":"微信支付成功"}*/
		public static final String WX_PAY_SUCCESS = "WX_PAY_SUCCESS";
		/**{"描述":"微信支付失败"}*/
		public static final String WX_PAY_FAIL = "WX_PAY_FAIL";
		/**{"描述":"微信支付取消"}*/
		public static final String WX_PAY_CANCEL = "WX_PAY_CANCEL";
	//个人中心
		/**{"描述":"点击个人中心"}*/
		public static final String PERSONAL_FACE_CLICK = "PERSONAL_FACE_CLICK";
		/**{"描述":"VIP充值"}*/
		public static final String PERSONAL_FACE_VIP_CHARGE_CLICK = "PERSONAL_FACE_VIP_CHARGE_CLICK";
		/**{"描述":"邀请好友领VIP"}*/
		public static final String PERSONAL_FACE_INVITED_FOR_VIP_CLICK = "PERSONAL_FACE_INVITED_FOR_VIP_CLICK";
		
		/**{"描述":"我的订单"}*/
		public static final String PERSONAL_MY_ORDER_CLICK = "PERSONAL_MY_ORDER_CLICK";
		/**{"描述":"回收站"}*/
		public static final String PERSONAL_RECYCLE_BIN_CLICK = "PERSONAL_RECYCLE_BIN_CLICK";
		/**{"描述":"开通会员"}*/
		public static final String PERSONAL_OPEN_VIP_CLICK = "PERSONAL_OPEN_VIP_CLICK";
		
		/**{"描述":"联系客服"}*/
		public static final String PERSONAL_CONTACT_SERVICE_CLICK = "PERSONAL_CONTACT_SERVICE_CLICK";
		/**{"描述":"客服电话"}*/
		public static final String PERSONAL_CONTACT_SERVICE_PHONE_CLICK = "PERSONAL_CONTACT_SERVICE_PHONE_CLICK";
		/**{"描述":"客服QQ"}*/
		public static final String PERSONAL_CONTACT_SERVICE_QQ_CLICK = "PERSONAL_CONTACT_SERVICE_QQ_CLICK";
		
		/**{"描述":"设置"}*/
		public static final String PERSONAL_SETTING_CLICK = "PERSONAL_SETTING_CLICK";
		/**{"描述":"当前版本"}*/
		public static final String PERSONAL_SETTING_CURRENT_VERSION_CLICK = "PERSONAL_SETTING_CURRENT_VERSION_CLICK";
		/**{"描述":"当前版本立即检测"}*/
		public static final String PERSONAL_SETTING_CURRENT_VERSION_CHECK_CLICK = "PERSONAL_SETTING_CURRENT_VERSION_CHECK_CLICK";
		/**{"描述":"版本升级"}*/
		public static final String PERSONAL_SETTING_VERSION_UPGRADE_CLICK = "PERSONAL_SETTING_VERSION_UPGRADE_CLICK";
		/**{"描述":"缓存管理"}*/
		public static final String PERSONAL_SETTING_CACHE_MANAGEMENT_CLICK = "PERSONAL_SETTING_CACHE_MANAGEMENT_CLICK";
		/**{"描述":"缓存管理--清空全部"}*/
		public static final String PERSONAL_SETTING_CACHE_MANAGEMENT_CLEAR_ALL_CLICK = "PERSONAL_SETTING_CACHE_MANAGEMENT_CLICK";
		/**{"描述":"缓存管理--清空阅读缓存"}*/
		public static final String PERSONAL_SETTING_CACHE_MANAGEMENT_CLEAR_READ_CLICK = "PERSONAL_SETTING_CACHE_MANAGEMENT_READ_CLICK";
		/**{"描述":"缓存管理--清空30天"}*/
		public static final String PERSONAL_SETTING_CACHE_MANAGEMENT_CLEAR_30_CLICK = "PERSONAL_SETTING_CACHE_MANAGEMENT_CLICK";
		/**{"描述":"退出登录"}*/
		public static final String PERSONAL_SETTING_LOGOUT_CLICK = "PERSONAL_SETTING_LOGOUT_CLICK";
}
