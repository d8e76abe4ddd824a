/*
 * Collects the app's shared constants under one interface: string codes for element, sound,
 * alignment, animation and platform kinds, Int request and message codes, intent and preference
 * keys, and default template limits. ElementFileType ties each storage type to a tab label and an
 * API material type, and MaterialBrowseType.browseMap is built from those enum values with a few
 * overrides. In POSTER_ITEM_POSITION, most Y offsets and heights are getters that read its mutable
 * DIRECTION on every call, so DIRECTION must be set before they are read. Values built from
 * resources, screen density or storage paths are computed once, when their companion object or
 * enum is first initialized.
 */
package com.jalvetec.laihuabase.constants

import android.graphics.Color
import com.android.laihuabase.R
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.time.DateTools

/**
 * Besides title, every group here is a nested interface or enum reached through ValueOf, for
 * example ValueOf.ElementsType.text; each companion is initialized on its first access.
 */
interface ValueOf {

    companion object {
        /**
         * Builds the default title from the current wall-clock time, so each call can give a
         * different string. defaultTitleStart holds the same "Video" prefix.
         */
        val title get() = "Video " + DateTools.formatTimeDayHours(System.currentTimeMillis())
    }

    /**
     * Template canvas size in pixels: 720 wide by 1280 high, which is a 9:16 portrait frame.
     */
    interface TemplateResolution {
        companion object {
            val Width = 720
            val Height = 1280
        }
    }

    interface TemplateDefault {
        /**
         * Scene lengths run from scenesTimeLess (1 s) to scenesTimeMax (20 s). The 10 s default
         * for a new scene lies inside that range.
         */
        companion object {
            /**
             * 模板分类、搜索入口
             */
            const val TEMPLATE_CATEGORY = "template_category"
            const val TEMPLATE_SEARCH_KEY = "template_search_key"
            /**
             * 是否设置封面时自动将第一个文字元素设为标题
             */
            val VIDEO_TITLE_IN_START = false

            //默认的转场动画入场时间
            val enterAnimationTime = 0.5f
            //默认的转场动画出场时间
            val outerAnimationTime = 0.5f

            //默认的背景颜色
            val backgroundColor = "#FFFFFF"

            //模板版本号
            val version = "0.0.1"

            //默认最大的场景数
            val MaxScenesCount = 20

            //每一场景的最大的素材数量
            val MaxMaterialCount = 100

            //模板json名字
            val TemplateJsonName = "template.json"

            //缓存模板json名字
            val TemplateJsonAutoSaveName = "auto_save.json"

            //场景配置最长多少秒
            val scenesTimeMax = 20.0f

            //场景配置最小多少秒
            val scenesTimeLess = 1f

            //默认新建场景多少秒
            val scenesDefaultTime = 10.0f

            //最大元素数量
            val MAX_ELEMENT_COUNT = 100


            /**
             * Unlike title, which adds a trailing space before the time, this prefix has no space,
             * so startsWith(defaultTitleStart) is true for every string that title returns.
             */
            val defaultTitleStart = "Video"

        }

    }

    /**
     * Element kind codes stored as strings. video has the same value, "Video", as SoundType.video,
     * so a bare string cannot show which set it came from.
     */
    interface ElementsType {
        companion object {
            //文本素材
            val text = "Text"

            //位图素材
            val image = "Image"

            //矢量图
            val svg = "Svg"

            //矢量动画
            val lottie = "Lottie"

            //图表
            val chart = "Chart"

            //Video
            val video = "Video"

            //ImageFrame
            val photoFrame = "ImageFrame"

            //Gif
            val GIF = "Gif"

            //3D建模
            val MODELLING = "MODELLING"

        }

    }

    /**
     * Holds the same three strings as the ALIGN_ constants in Font, so values from the two sets
     * compare equal. These are plain vals, while the Font ones are const.
     */
    interface TextAlgin {
        companion object {
            //左对齐
            val LEFT = "left"
            //居中对齐
            val CENTER = "center"
            //右对齐
            val RIGHT = "right"
        }
    }

    /**
     * Two SVG source codes, both stored as upper-case strings, so comparisons against them are
     * case-sensitive.
     */
    interface ElementsSvgSource {
        companion object {


            //画板
            val DRAWBOARD = "DRAWBOARD"

            //服务器
            val SERVER = "SERVER"

        }

    }

    interface SoundType {
        companion object {

            //背景音乐
            val background = "Background"

            //视频内音乐
            val video = "Video"

            //普通音乐
            val common = "Common"
        }

    }

    /**
     * Holds two kinds of value. typeIn (0) and typeOut (1) are Int flags, while the named
     * animations are strings, and several strings differ from their field names: bottomIn is
     * "DownIn" and zoomIn is "PopIn". elementsAniList holds all 16 named strings, none included,
     * and is a mutable ArrayList shared by every caller, so any add or remove changes it for the
     * whole app.
     */
    interface ElementsAniType {
        companion object {
            /**
             * 所有入场动画都是0开始
             */
            val typeIn = 0
            //左侧入场动画
            val leftIn = "LeftIn"
            //左侧出场动画
            val leftOut = "LeftOut"
            //右侧入场动画
            val rightIn = "RightIn"
            //右侧出场
            val rightOut = "RightOut"
            //顶部入场动画
            val upIn = "UpIn"
            //顶部出场动画
            val upOut = "UpOut"
            //底部进入动画
            val bottomIn = "DownIn"
            //底部出场
            val bottomOut = "DownOut"
            //无动画
            val none = "None"
            //书写入场动画
            val write = "Write"
            //打字机入场动画
            val type = "Type"
            //画画入场动画
            val draw = "Draw"
            //淡入淡出0 入场
            val fadeIn = "FadeIn"
            //淡入淡出1 出场
            val fadeOut = "FadeOut"
            //透视入场
            val zoomIn = "PopIn"
            //透视出场
            val zoomOut = "PopOut"
            //所有动画列表
            val elementsAniList = arrayListOf(
                leftIn,
                leftOut,
                rightIn,
                rightOut,
                upIn,
                upOut,
                bottomIn,
                bottomOut,
                none,
                write,
                type,
                draw,
                fadeIn,
                fadeOut,
                zoomIn,
                zoomOut
            )
            /**
             * 所有出场动画
             */
            val typeOut = 1

        }
    }

    /**
     * Scene transition codes. Some names repeat ElementsAniType with a different string: zoomIn
     * here is "ZoomIn", but ElementsAniType.zoomIn is "PopIn", so the two sets cannot be swapped.
     * transformAniTypeList holds all 21 values. Apart from swipe, which comes last, they are
     * sorted by field name, ignoring case. The list is a mutable ArrayList shared across callers.
     */
    interface TransformType {
        companion object {
            //无动画
            val none = "None"
            //左侧入场动画
            val leftIn = "LeftIn"
            //左侧出场动画
            val LeftOut = "LeftOut"
            //右侧入场动画
            val rightIn = "RightIn"
            //右侧出场
            val RightOut = "RightOut"
            //顶部入场动画
            val upIn = "UpIn"
            //顶部出场动画
            val UpOut = "UpOut"
            //底部进入动画
            val bottomIn = "DownIn"
            //底部出场
            val BottomOut = "DownOut"
            //淡入淡出0 入场
            val fadeIn = "FadeIn"
            //淡入淡出1 出场
            val FadeOut = "FadeOut"
            //透视入场
            val zoomIn = "ZoomIn"
            //透视出场
            val zoomOut = "ZoomOut"


            //Swipe
            val swipe = "Swipe"

            //PoofOut
            val poof = "Poof"

            //ColourSplashOut
            val whiteColorSmear = "WhiteColorSmear"

            //Spiralout0
            val spiralz = "Spiralz"

            //Rolling0
            val roller = "Roller"

            //Hands
            val hands = "Hands"

            //Clipboard
            val clipboard = "Clipboard"

            //PullDown
            val pullDown = "PullDown"

            //所有动画列表
            val transformAniTypeList = arrayListOf(
                bottomIn,
                BottomOut,
                clipboard,
                fadeIn,
                FadeOut,
                hands,
                leftIn,
                LeftOut,
                none,
                poof,
                pullDown,
                rightIn,
                RightOut,
                roller,
                spiralz,
                upIn,
                UpOut,
                whiteColorSmear,
                zoomIn,
                zoomOut,
                swipe
            )

        }

    }

    /**
     * Six client platform names as strings. IOS holds the mixed-case "iOS", so a case-sensitive
     * comparison with "IOS" fails.
     */
    interface Platform {
        companion object {
            //客户端名称
            val UWP = "UWP"

            val Web = "Web"

            val Pad = "Pad"

            val android = "Android"

            val Mobile = "Mobile"

            val IOS = "iOS"
        }

    }

    /**
     * IS_CHANGE_KEY is a string key and CALL_EDIT_CHANGE is an Int code. Because both are const,
     * the compiler inlines them at each use site, and changing one requires recompiling its users.
     */
    interface AddText {
        companion object {
            const val IS_CHANGE_KEY = "change_text_bundle"
            const val CALL_EDIT_CHANGE = 207
        }
    }

    /**
     * Three distinct string keys; each is const, so it is inlined wherever it is used.
     */
    interface ElementTypeValue {
        companion object {

            const val TYPE_KEY = "type_key"
            const val STYLE_KEY = "style_bundle_key"
            const val SEARCH_KEYWORD_KEY = "search_keyword_key"
        }
    }

    interface Font {
        companion object {
            const val ALIGN_LEFT = "left"
            const val ALIGN_CENTER = "center"
            const val ALIGN_RIGHT = "right"
        }
    }

    /**
     * Each entry pairs a storage type, a tab label and an API material type. Every type value is
     * distinct, so a search by type finds at most one entry. materialType repeats across entries,
     * for example all three background entries use 3, and several entries share one tab label.
     * Most labels come from ViewUtils.getString when the enum first initializes, so they keep the
     * text resolved at that moment. The GIF entries and MODELLING use fixed strings instead.
     */
    enum class ElementFileType(
        /**存储类型**/
        val type: Int,
        /**标签**/
        val tabName: String,
        /**api使用类型**/
        val materialType: Int
    ) {

        /**背景图**/
        BACKGROUND_IMG(1, ViewUtils.getString(R.string.background), 3),

        /**矢量图背景**/
        BACKGROUND_SVG(2, ViewUtils.getString(R.string.background), 3),

        /**视频背景**/
        BACKGROUND_VIDEO(25, ViewUtils.getString(R.string.background_video), 3),

        /**道具图**/
        PROP_IMG(3, ViewUtils.getString(R.string.prop), 17),

        /**矢量图道具图**/
        PROP_SVG(4, ViewUtils.getString(R.string.prop), 17),

        /**视频道具**/
        PROP_LOTTIE(5, ViewUtils.getString(R.string.prop), 17),

        /**形状图片类型**/
        SHAPE_IMAGE(6, ViewUtils.getString(R.string.shape), 15),

        /**形状svg**/
        SHAPE_SVG(7, ViewUtils.getString(R.string.shape), 15),

        /**形状lottie**/
        SHAPE_LOTTIE(8, ViewUtils.getString(R.string.shape), 15),

        /**形状json**/
        SHAPE_JSON(9, ViewUtils.getString(R.string.shape), 15),

        /**人物**/
        PERSON_LOTTIE(10, ViewUtils.getString(R.string.role), 14),

        /**文字图片类型**/
        TEXT_IMG(11, ViewUtils.getString(R.string.text), 16),

        /**文字svg**/
        TEXT_SVG(12, ViewUtils.getString(R.string.text), 16),

        /**文字json**/
        TEXT_JSON(13, ViewUtils.getString(R.string.text), 16),

        /**音乐 mp3**/
        MUSIC(14, ViewUtils.getString(R.string.music), 5),

        /**文字特效json**/
        FONT(15, ViewUtils.getString(R.string.text), 6),

        /**手势**/
        GESTURE_IMG(16, ViewUtils.getString(R.string.gesture), 7),

        /**手势**/
        GESTURE_SVG(17, ViewUtils.getString(R.string.gesture), 7),

        /**图片**/
        IMAGE_IMAGE(18, ViewUtils.getString(R.string.upload), 100),

        /**图片**/
        IMAGE_SVG(19, ViewUtils.getString(R.string.upload), 100),

        /**音乐**/
        SOUND(20, ViewUtils.getString(R.string.sound), 20),

        /**照片框**/
        PHOTO_FRAME_SVG(35, ViewUtils.getString(R.string.photo_frames), 36),

        /**形状gif**/
        SHAPE_GIF(32, "GIF", 37),

        /**图片中的gif**/
        IMG_GIF(33, "GIF", 37),

        /**gif**/
        GIF(34, "GIF", 37),

        /**视频**/
        VIDEO(100, ViewUtils.getString(R.string.upload), 100),

        /**视频**/
        PERSION_VIDEO(26, ViewUtils.getString(R.string.upload), 3),

        /**收藏**/
        COLLECT(101, ViewUtils.getString(R.string.collection), 101),

        /**欣赏页**/
        PICTURE(40, ViewUtils.getString(R.string.sticker), 40),

        /**贴纸页**/
        PICTURE_LOTTIE(44, ViewUtils.getString(R.string.sticker), 40),

        /**3D建模**/
        MODELLING(43, "捏脸", 43)
    }

    interface MaterialBrowseType {
        companion object {
            /**
             * Maps a storage type to the material type used when browsing. Most entries copy the
             * enum's own materialType, with these exceptions: IMAGE_IMAGE and IMAGE_SVG map to 4
             * instead of 100, SOUND takes MUSIC's 5 instead of its own 20, and VIDEO maps to 1.
             * Example: BACKGROUND_VIDEO.type 25 gives 3. Types without an entry, such as TEXT_JSON
             * (13) or GIF (34), give null from browseMap[type], so callers must handle a missing
             * value.
             */
            val browseMap: Map<Int, Int> = mapOf(
                ElementFileType.BACKGROUND_IMG.type to ElementFileType.BACKGROUND_IMG.materialType,
                ElementFileType.BACKGROUND_SVG.type to ElementFileType.BACKGROUND_SVG.materialType,
                ElementFileType.BACKGROUND_VIDEO.type to ElementFileType.BACKGROUND_VIDEO.materialType,
                ElementFileType.PROP_IMG.type to ElementFileType.PROP_IMG.materialType,
                ElementFileType.PROP_SVG.type to ElementFileType.PROP_SVG.materialType,
                ElementFileType.PROP_LOTTIE.type to ElementFileType.PROP_LOTTIE.materialType,
                ElementFileType.SHAPE_IMAGE.type to ElementFileType.SHAPE_IMAGE.materialType,
                ElementFileType.SHAPE_SVG.type to ElementFileType.SHAPE_SVG.materialType,
                ElementFileType.SHAPE_LOTTIE.type to ElementFileType.SHAPE_LOTTIE.materialType,
                ElementFileType.SHAPE_JSON.type to ElementFileType.SHAPE_JSON.materialType,
                ElementFileType.PERSON_LOTTIE.type to ElementFileType.PERSON_LOTTIE.materialType,
                ElementFileType.TEXT_IMG.type to ElementFileType.TEXT_IMG.materialType,
                ElementFileType.TEXT_SVG.type to ElementFileType.TEXT_SVG.materialType,
                ElementFileType.MUSIC.type to ElementFileType.MUSIC.materialType,
                ElementFileType.FONT.type to ElementFileType.FONT.materialType,
                ElementFileType.GESTURE_IMG.type to ElementFileType.GESTURE_IMG.materialType,
                ElementFileType.GESTURE_SVG.type to ElementFileType.GESTURE_SVG.materialType,
                ElementFileType.IMAGE_IMAGE.type to 4,
                ElementFileType.IMAGE_SVG.type to 4,
                ElementFileType.SOUND.type to ElementFileType.MUSIC.materialType,
                ElementFileType.VIDEO.type to 1
            )
        }
    }

    /**
     * Combines Int request codes, a string key and cache-size values in one holder. The Int codes
     * 100, 115, 117, 121 and 222 are all distinct.
     */
    interface Mine {
        companion object {
            const val loginRequestCode = 100
            const val SHARE_WORKDS_CODE = 115
            const val EDIT_USER_INFO_CODE = 117
            const val ZERO_M = "0MB"
            const val RECEIVE_MSG = 121
            const val IGNORE_CACHE_SIZE = 0.001f
            const val SHARE_LIST = "mine_share_list"

            const val QUIT_ACCOUNT = 222
        }
    }

    interface Creative {
        companion object {
            const val BITMAP_MAXSIZE = 256
        }
    }

    interface Search {
        companion object {
            const val SEARCH_TYPE = "search_type"
        }
    }

    interface VideoPlay {
        companion object {
            const val VIDEO_URL = "video_play_url"
        }
    }

    interface Share {
        companion object {
            const val SHARE_DATA = "share_data"
        }
    }

    interface ShareCenter {
        companion object {
            const val MUTIPLE_CHOOSE_STATUS = 531
            const val MGR_PREVIEW_POS_KEY = "manager_preview_pos"
        }
    }

    /**
     * Alpha levels for views: 0.3 for the disabled look and 1 for fully opaque. Both lie within
     * the 0 to 1 range that View alpha accepts.
     */
    interface ViewAlpha {
        companion object {
            const val DISABLE = 0.3f
            const val NORMAL = 1f
        }
    }

    /**
     * Each label is a distinct key string. ELEMENT_TAB_LABEL is upper case, unlike the rest, so
     * code that reads it must use this constant and not a lower-case literal.
     */
    interface GuideLabel {
        companion object {
            const val ELEMENT_SHOW_LABEL = "element_show_label"
            const val ELEMENT_ANIM_LABEL = "element_anim_label"
            const val SETTING_SCENE_TRANSLATE_LABEL = "setting_scene_translate_label"
            const val SETTING_SCENE_DURATION_LABEL = "setting_scene_duration_label"
            const val MINE_DRAFT = "mine_draft"
            const val MINE_WATERMARK = "mine_watermark"
            const val MINE_VIDEO = "mine_video"
            const val ELEMENT_TAB_LABEL = "ELEMENT_TAB_LABEL"
            const val TEMPLATE_COMPETITION = "template_competition"

        }
    }

    interface ScoreLable {
        companion object {
            const val LAST_SHOW_TIME = "score_dialog_last_show_time"
        }
    }

    interface RenderProgressType {
        companion object {
            const val RENDER = 0
            const val MIX_AUDIO = 1
        }
    }

    interface GuideAlwaysShow {
        companion object {
            /**
             * 方便调试，引导页永远都会显示
             */
            const val ENABLE = false
        }
    }

    /**
     * Distinct codes from 1537 to 1543. THIRD_LONG_SUCCESS is 1538, between GO_HOME and GO_MINE,
     * so the values do not follow declaration order.
     */
    interface CloseFlag {
        companion object {
            const val THIRD_LONG_SUCCESS = 1538
            const val GO_HOME = 1537
            const val GO_MINE = 1539
            const val GO_SHARE_CENTER = 1540
            const val GO_TEMPLATE = 1541
            const val GO_TEMPLATE_SHOW_GUIDE = 1542
            const val LOGIN_SUCCESS = 1543
        }
    }

    /**
     * Three distinct Int codes. SHOW and HIDE are consecutive, 1795 and 1796, while ANIMATION_END
     * is 1829.
     */
    interface ControllViewStatus {
        companion object {
            const val SHOW = 1795
            const val HIDE = 1796
            const val ANIMATION_END = 1829
        }
    }

    interface AccountFlag {
        companion object {
            const val REQUEST_FLASH_SESSION = 2049
            const val CHANGE_LOGIN_STATE = 2050
        }
    }

    /**
     * Banner kinds are the Ints 1 to 5. GO_MAIN_EXTRA is a string key kept in the same holder.
     */
    interface BannerType {
        companion object {
            val H5 = 1
            val FIND_DETAIL = 2
            val TEMPLATE_MORE = 3
            val TEMPLATE_PREVIEW = 4
            val PRIVILEGE = 5
            val GO_MAIN_EXTRA = "go_main_extra"
        }
    }

    /**
     * Consecutive zero-based tab indices from 0 to 3.
     */
    interface Main {
        companion object {
            val TAB_INDEX_HOME = 0
            val TAB_INDEX_TEMPLATE = 1
            val TAB_INDEX_SHARE_CENTER = 2
            val TAB_INDEX_MINE = 3
        }
    }

    interface NotchScreen {
        companion object {
            /**
             * Converts 30 dp to pixels once, when this companion is first initialized, so the
             * value uses the display density at that moment.
             */
            val MARGIN_TOP = ViewUtils.dip2px(30f)
        }
    }

    interface RESOURCE_PATH {
        companion object {
            /**
             * Each path is formatted once, at companion initialization, by joining the current
             * StorageConstants cache folder and a file name with a slash. A later change to those
             * folders does not update these strings.
             */
            val VIDEO_TITLE_VERTICAL =
                String.format("%s/title_vertical.mp4", StorageConstants.VIDEO_CACHE_PATH)
            val VIDEO_TITLE_HORIZONTAL =
                String.format("%s/title_horizontal.mp4", StorageConstants.VIDEO_CACHE_PATH)
            val LOGO_WHITE =
                String.format("%s/logo_white.png", StorageConstants.IMAGE_CACHE_PATH)
        }
    }

    /**
     * Render error codes: consecutive negative numbers from -801 to -806, with E_UNKNOW last.
     */
    interface RENDER_EXCEPTION_ID {
        companion object {
            const val E_ENCODE_FAILURE = -801
            const val E_PREPARE_FAILURE = -802
            const val E_INIT_FAILURE = -803
            const val E_MIXING_AUDIO_FAILURE = -804
            const val E_MERGE__AUDIO_FAILURE = -805
            const val E_UNKNOW = -806
        }
    }

    interface ActivityDataKey {
        companion object {
            val SPLASH_CLICK = "splash_bg_click"

        }
    }

    interface DEVELOP_KEY {
        companion object {
            const val STATUS_KEY = "develop_status"
            const val SERVER_QA = "develop_server_qa"
        }
    }

    interface POSTER_ITEM_POSITION {
        companion object {
            /**
             * Shared, mutable orientation that every getter below reads at call time. It starts as
             * Horizontal. Changing it changes the getter results but not the fixed values, such as
             * widths and X offsets.
             */
            var DIRECTION: TemplateOptimized.Orientation = TemplateOptimized.Orientation.Horizontal
            val POSTER_WIDTH = 750
            val POSTER_HEIGHT: Int
                get() {
                    // Orientation has three constants and two of them are matched, so Square takes
                    // the else branch. Heights: Horizontal 615, Vertical 1334, Square 943.
                    return when (DIRECTION) {
                        TemplateOptimized.Orientation.Horizontal -> 615
                        TemplateOptimized.Orientation.Vertical -> 1334
                        else -> 943
                    }
                }

            val BOTTOM_BG_X = 0f
            /**
             * For Horizontal, 334 plus BOTTOM_BG_HEIGHT 281 gives 615. For Square, 662 plus 281
             * gives 943. In both cases the bottom background ends exactly at POSTER_HEIGHT.
             */
            val BOTTOM_BG_Y: Float
                get() {
                    return when (DIRECTION) {
                        TemplateOptimized.Orientation.Horizontal -> 334f
                        TemplateOptimized.Orientation.Vertical -> 1055f
                        else -> 662f
                    }
                }
            val BOTTOM_BG_WIDTH = 750
            val BOTTOM_BG_HEIGHT = 281

            val BOTTOM_MASK_X = 0f
            /**
             * Each mask Y is 12 less than the matching BOTTOM_BG_Y (322 vs 334, 1043 vs 1055, 650
             * vs 662), so the 100-high mask begins just above the background strip and overlaps
             * its top.
             */
            val BOTTOM_MASK_Y: Float
                get() {
                    return when (DIRECTION) {
                        TemplateOptimized.Orientation.Horizontal -> 322f
                        TemplateOptimized.Orientation.Vertical -> 1043f
                        else -> 650f
                    }
                }
            val BOTTOM_MASK_WIDTH = 750
            val BOTTOM_MASK_HEIGHT = 100

            val TOP_MASK_X = 0f
            val TOP_MASK_Y = 0f
            val TOP_MASK_WIDTH = 750
            val TOP_MASK_HEIGHT = 100

            val FACE_SIZE = 114
            val FACE_X = 44f
            /**
             * FACE_Y equals BOTTOM_BG_Y plus 7 in all three orientations, so the face keeps the
             * same place within the bottom strip. Horizontally it spans 44 to 158, which ends
             * before USER_NAME_X at 212.
             */
            val FACE_Y: Float
                get() {
                    return when (DIRECTION) {
                        TemplateOptimized.Orientation.Horizontal -> 341f
                        TemplateOptimized.Orientation.Vertical -> 1062f
                        else -> 669f
                    }
                }

            val QR_SIZE = 150
            val QR_X = 594f
            /**
             * QR_X 594 plus QR_SIZE 150 ends at 744, which is 6 short of the 750 width. Vertically
             * the code ends above POSTER_HEIGHT in every case: 598 < 615, 1319 < 1334, 921 < 943.
             */
            val QR_Y: Float
                get() {
                    return when (DIRECTION) {
                        TemplateOptimized.Orientation.Horizontal -> 448f
                        TemplateOptimized.Orientation.Vertical -> 1169f
                        else -> 771f
                    }
                }

            val PLAY_ICON_SIZE = 173
            val PLAY_ICON_X = 289f
            /**
             * PLAY_ICON_X 289 with size 173 leaves 289 on the left and 288 on the right of the 750
             * width, which places the icon about at the horizontal center.
             */
            val PLAY_ICON_Y: Float
                get() {
                    return when (DIRECTION) {
                        TemplateOptimized.Orientation.Horizontal -> 125f
                        TemplateOptimized.Orientation.Vertical -> 492f
                        else -> 288f
                    }
                }

            val NICKNAME_TEXT_SIEZ = 35f
            /**
             * Color.parseColor turns "#FFFFFF" into an opaque white Int with alpha FF. It runs
             * once, at companion initialization, not on every read.
             */
            val NICKNAME_TEXT_COLOR = Color.parseColor("#FFFFFF")

            val USER_NAME_X = 212f
            /**
             * USER_NAME_Y equals FACE_Y plus 30 in all three orientations (371, 1092, 699).
             */
            val USER_NAME_Y: Float
                get() {
                    return when (DIRECTION) {
                        TemplateOptimized.Orientation.Horizontal -> 371f
                        TemplateOptimized.Orientation.Vertical -> 1092f
                        else -> 699f
                    }
                }

            val IMG_ROUND = 0f

            /**
             * THUMB_H is greater than BOTTOM_BG_Y in every orientation (449 vs 334, 1197 vs 1055,
             * 760 vs 662), so the thumbnail and the bottom background overlap vertically.
             */
            val THUMB_H: Int
                get() {
                    return when (DIRECTION) {
                        TemplateOptimized.Orientation.Horizontal -> 449
                        TemplateOptimized.Orientation.Vertical -> 1197
                        else -> 760
                    }
                }
            val THUMB_W = 750
            val THUMB_X = 0f
            val THUMB_Y = 0f
            val THUMB_ROTATION = 0f

            /**
             * The title shares FACE_X's 44 as its X and sits near the top edge at Y 17. None of
             * the title values depend on DIRECTION.
             */
            val TITLE_X = 44f
            val TITLE_Y = 17f
            val TITLE_TEXT_SIZE = 40f
            val TITLE_TEXT_COLOR = Color.parseColor("#FFFFFF")
            val TEXT_MAX_WIDTH = 1000
        }
    }

    /**
     * 支付相关的常量定义
     * */
    interface Pay {
        companion object {
            /**
             * Status codes 1, 2, 3 and 49 and platform codes 4, 5 and 6 are all distinct from one
             * another.
             */
            val PAY_STATUS_SUCCESS = 1
            val PAY_STATUS_FALIURE = 2
            val PAY_STATUS_CANCEL = 3
            val PAY_STATUS_PENDING = 49

            val PAY_PLATFROM_WECHAT = 4
            val PAY_PLATFROM_ALIPAY = 5
            val PAY_PLATFORM_GOOGLE = 6

            val PAY_ERR_GET_ORDER_FAILURE = "LH(-1)"
            val PAY_ERR_PAY_FAILURE       = "LH(-2)"

            val PAY_ERR_GOOGLE_INIT_FAILURE     = "LH(-3)"
            val PAY_ERR_GOOGLE_REQUEST_FAILURE  = "LH(-3)"
            val PAY_ERR_GOOGLE_CONSUME_FAILURE  = "LH(-4)"
            val PAY_ERR_GOOGLE_ACKNOW_FAILURE   = "LH(-5)"
            val PAY_ERR_GOOGLE_QUER_SKU_FAILURE = "LH(-6)"
            val REQUEST_RECHARGE_CODE = 5153
            val REQUEST_GOOGLE_PAY = 5154

        }
    }

    /**
     * Consecutive Int codes from 1 to 7.
     */
    interface VipRequestCode {
        companion object {
            val TEMPLATE_DETAIL = 1
            val MUSIC_LIBRARY = 2
            val MATERIAL_LIST = 3
            val SCENCE_TRANSITION = 4
            val PUBLISH_VIDEO = 5
            val CUSTOM_SHARE = 6
            val MINE_COLLECT = 7
        }
    }

    interface LessonEvent {
        companion object {
            const val REG_SUCCESS = 5169
        }
    }

    interface TemplateOptimized {
        companion object {
            /**
             * These strings equal the Orientation constant names, so
             * Orientation.valueOf(horizontal) returns Orientation.Horizontal. valueOf throws
             * IllegalArgumentException for any other string, including a different case.
             */
            val horizontal = "Horizontal"
            val vertical = "Vertical"
            val Square = "Square"
        }

        /**
         * value is a var, and each enum constant is a single shared instance, so reassigning it
         * changes it for every user. At the start, value matches the ordinal: Square 0, Horizontal
         * 1, Vertical 2.
         */
        enum class Orientation(var value: Int) {
            Square(0),
            Horizontal(1),
            Vertical(2);
        }
    }

    interface WEIXIN {
        companion object {
            val MINI_PROGRAM_ID = "YOUR_MINI_PROGRAM_ID"
            val MINI_PROGRAM_PATH = "pages/share/main"
        }
    }

    interface CollegeItemType {
        companion object {
            /**
             * RECOMMED is 0, and the other three types run from 1001 to 1003.
             */
            val RECOMMED = 0
            val ONLINE_CURSOR = 1001
            val OFFLINE_CURSOR = 1002
            val GUIDE = 1003
        }
    }

    interface CollegeEvent {
        companion object {
            const val ACT_SINGUP_SUCCESS = 20001
        }
    }
}
