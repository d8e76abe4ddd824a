/*
 * Holds the string constants for analytics reporting: parameter keys, the success and failure
 * labels, Chinese page titles, and snake_case event ids grouped by screen. Within StatisHelper
 * only LABEL_SUCCEED and LABEL_FAILED are referenced; callers pass the other values into its
 * methods unchanged.
 */
package com.jalvetec.laihuabase.statics;

/**
 * Every member is a public static final String literal, so the compiler inlines each value into
 * calling classes; changing a value means recompiling those callers too, or they keep sending the
 * old one.
 */
public class StaticConstant {
    /**
     * 事件参数：页面名称
     */
    public static final String KEY_PAGE_NAME = "page_name";

    /**
     * 动作事件
     * 事件参数：是否成功
     */
    public static final String KEY_RESULT = "result";
    /**
     * Label that StatisHelper.onEventAddResult sends when result is true, so successes and
     * failures share one event id.
     */
    public static final String LABEL_SUCCEED = "成功";
    /**
     * Label the same method sends for a false result.
     */
    public static final String LABEL_FAILED = "失败";

    /**
     * 渠道来源
     * 事件参数：获取渠道
     * <p>
     * 用户层级
     * 事件参数：服务等级
     */
    public static final String KEY_CHANNEL = "channel";
    /**
     * A parameter key, like the other KEY_ constants: these name fields inside an event's
     * parameters and are not event ids themselves.
     */
    public static final String KEY_LEVEL = "level";

    /**
     * 分享跳转来源id
     * 事件参数：分享id
     * 来源
     */
    public static final String KEY_ID = "key_id";
    /**
     * Values are not built from field names: KEY_ID holds key_id while KEY_SOURCE holds just
     * source, so check the literal when matching reported data.
     */
    public static final String KEY_SOURCE = "source";


    //页面数据
    public static final String PAGE_MINE = "个人中心页";
    public static final String PAGE_MINE_COLLECT = "我的收藏页";
    public static final String PAGE_MINE_DRAFT = "我的草稿页";
    public static final String PAGE_MINE_MSG = "系统消息页";
    public static final String PAGE_SEARCH = "搜索页";
    public static final String PAGE_PUBLISH_SHARE = "导出视频分享页";
    public static final String PAGE_MINE_WORKS = "我的视频页";
    public static final String PAGE_MINE_WORKS_PREVIEW = "我的视频预览页";
    public static final String PAGE_FIND = "发现";
    public static final String PAGE_COLLEGE = "学院";
    public static final String PAGE_TEMPLATE_PREVIEW = "模板预览";
    public static final String PAGE_ABOUT_US = "关于我们页";


    /**
     * 创建页
     * 点击创建视频
     */
    public static final String CRERTE_LOCAL_VIDEO = "crerte_local_video";


    /**
     * 素材操作
     */

    public static final String MATERIAL_CLICK_ENTER_EFFECT = "material_click_enter_effect";
    /**
     * Each material_ value is its field name in lowercase, in the form material_click_<action>, so
     * the id sent can be read straight off the constant.
     */
    public static final String MATERIAL_CLICK_EXIT_EFFECT = "material_click_exit_effect";
    public static final String MATERIAL_CLICK_SINGLE_PRESENT_TIME = "material_click_single_present_time";
    public static final String MATERIAL_CLICK_ENTER_EFFECT_HAND = "material_click_enter_effect_hand";
    public static final String MATERIAL_CLICK_EXIT_EFFECT_HAND = "material_click_exit_effect_hand";
    public static final String MATERIAL_CLICK_FLIP = "material_click_flip";
    public static final String MATERIAL_CLICK_SWAP = "material_click_swap";
    public static final String MATERIAL_CLICK_TO_FRONT = "material_click_to_front";
    public static final String MATERIAL_CLICK_TO_BACK = "material_click_to_back";


    /**
     * 场景页
     * 场景拖拽长度
     */
    public static final String SCENE_PAGE_CREATE = "scene_page_create";
    /**
     * Scene ids share the scene_page_ prefix; CREATE and GLOBAL_PREVIEW carry no click_ segment,
     * while the rest do.
     */
    public static final String SCENE_PAGE_GLOBAL_PREVIEW = "scene_page_global_preview";
    public static final String SCENE_PAGE_CLICK_TRANSITION_EFFECT = "scene_page_click_transition_effect";
    public static final String SCENE_PAGE_CLICK_COPY = "scene_page_click_copy";
    public static final String SCENE_PAGE_CLICK_DELETE = "scene_page_click_delete";
    public static final String SCENE_PAGE_CLICK_EDIT = "scene_page_click_edit";
    public static final String SCENE_PAGE_CLICK_SOUND = "scene_page_click_sound";
    public static final String SCENE_PAGE_CLICK_LENGTH = "scene_page_click_length";
    public static final String SCENE_PAGE_CLICK_EXPORT = "scene_page_click_export";

    /**
     * 底部主要按钮点击
     * 上传图片
     * 收藏点击
     */
    public static final String CREATE_CLICK_UPLOAD_PHOTO = "create_click_upload_photo";
    /**
     * Uses dblclick rather than click, so a double-tap collect is counted apart from single-click
     * ids.
     */
    public static final String CREATE_DBLCLICK_COLLECT = "create_dblclick_collect";


    /**
     * 单页预览页
     */
    public static final String CREATE_CLICK_SINGLE_PREVIEW = "create_click_single_preview";

    /**
     * 人脸检测结果页
     * 点击修改人脸形象对应id
     * 点击使用人脸形象对应id
     * 人脸形象
     */
    public static final String CLICK_EDIT_FACE_FIGURE_ALTER = "click_edit_face_figure_alter";
    public static final String CLICK_EDIT_FACE_FIGURE_USE = "click_edit_face_figure_use";
    /**
     * A callback id kept separate from the two click ids above, so face-figure taps and callbacks
     * are counted under different names.
     */
    public static final String CALLBACK_EDIT_FACE_FIGURE = "callback_edit_face_figure";

    /**
     * 声音
     * 从音乐库添加声音
     * 点击录音按钮
     */
    public static final String SOUND_CLICK_MUSIC_LIBRARY = "sound_click_music_library";
    public static final String SOUND_CLICK_RECORD = "sound_click_record";

    /**
     * 导出页
     * 导出页面点击导出视频
     * 导出页面回调点击导出视频
     * 点击保存本地
     */
    public static final String EXPORT_CLICK_EXPORT_VIDEO = "export_click_export_video";
    /**
     * Click and callback for exporting are distinct ids; the _callback suffix is part of the
     * literal and is never appended at run time.
     */
    public static final String EXPORT_CLICK_EXPORT_VIDEO_CALLBACK = "export_click_export_video_callback";
    public static final String EXPORT_CLICK_SAVE_ALBUM = "export_click_save_album";
    public static final String EXPORT_CLICK_TITLE_IMPORT = "export_click_title_import";


    public static final String EXPORT_UPPLOAD_PHOTOS = "export_uppload_photos";


    //用户账号信息

    /**
     * 点击登录
     * 点击注册
     * 点击重置密码
     */
    public static final String USER_CLICK_LOGIN = "user_click_login";
    public static final String USER_CLICK_SIGN_UP = "user_click_sign_up";
    public static final String USER_CLICK_RESET_PASSWORD = "user_click_reset_password";

    /**
     * Each callback pairs with a USER_CLICK_ id by dropping click_ and appending _callback; for
     * example, user_click_login pairs with user_login_callback.
     */
    public static final String USER_LOGIN_CALLBACK = "user_login_callback";
    public static final String USER_SIGN_UP_CALLBACK = "user_sign_up_callback";
    public static final String USER_RESET_PASSWORD_CALLBACK = "user_reset_password_callback";

    /**
     * 点击第三方登录
     */
    public static final String USER_THIRD_LOGIN_FACEBOOK = "user_third_login_Facebook";
    /**
     * Provider names stay capitalised inside these values, as in user_third_login_Instagram;
     * StatisHelper passes ids through unchanged, so altering their case would report under a new
     * id.
     */
    public static final String USER_THIRD_LOGIN_INSTAGRAM = "user_third_login_Instagram";
    /**
     * One callback id serves all three providers, unlike the per-provider login ids.
     */
    public static final String USER_THIRD_LOGIN_CALLBACK = "user_third_login_callback";
    public static final String USER_THIRD_LOGIN_GOOGLE = "user_third_login_Google";

    /**
     * 我的
     * 草稿箱
     * 上传中的草稿
     * 删除草稿
     * 点击我的视频删除按钮
     * 点击进入会员中心按钮
     * 我的详情
     * 设置
     */
    public static final String MINE_CLICK_DRAFT = "mine_click_draft";
    public static final String MINE_CLICK_UPLOADING_DRAFT = "mine_click_uploading_draft";
    public static final String MINE_CLICK_DELETE_DRAFT = "mine_click_delete_draft";

    public static final String MINE_CLICK_DELETE_MY_VIDEO = "mine_click_delete_my_video";

    public static final String CLICK_VIP_CENTRE = "click_vip_centre";
    /**
     * Holds mine_head, without the click_ segment that the neighbouring mine_ ids use.
     */
    public static final String MINE_HEAD = "mine_head";

    public static final String MINE_CLICK_SETUP = "mine_click_setup";
    public static final String SETUP_CLICK_CLEAR_CACHE = "setup_click_clear_cache";
    public static final String SETUP_CLICK_LOG_OUT = "setup_click_log_out";
    /**
     * An event id, not a page title; the about-us page title is the separate Chinese string
     * PAGE_ABOUT_US.
     */
    public static final String SETUP_ABOUT_US = "setup_about_us";

    /**
     * 支付状态
     * 点这里查看详细信息
     * 点击支付按钮id
     */
    public static final String CLICK_HERE_FOR_VIP_DETAILS = "click_here_for_vip_details";
    public static final String CLICK_PAY_VIP = "click_pay_vip";

    /**
     * 模板
     * 点击模板使用
     * 模板收藏
     */
    public static final String TEMPLATE_CLICK_USE = "template_click_use";
    public static final String TEMPLATE_CLICK_COLLECT = "template_click_collect";

    /**
     * 歌本
     * 点击试听按钮
     * 点击使用该歌曲
     */
    public static final String SONGBOOK_CLICK_AUDITION = "songbook_click_audition";
    public static final String SONGBOOK_CLICK_USE = "songbook_click_use";

    /**
     * 点击编辑人脸形象
     */
    public static final String CLICK_EDIT_FACE = "click_edit_face";

    /**
     * 视频分享来源id
     */
    public static final String CLICK_VIDEO_SHARE_FROM_ID = "click_video_share_from_id";
    /**
     * Pairs with CLICK_VIDEO_SHARE_FROM_ID, using the same click_/callback_ prefix split as the
     * face-figure ids.
     */
    public static final String CALLBACK_VIDEO_SHARE_FROM_ID = "callback_video_share_from_id";

    /**
     * 点击复制链接
     */
    public static final String CLICK_COPY_LINK = "click_copy_link";

}
