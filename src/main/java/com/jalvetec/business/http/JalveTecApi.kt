/*
 * Declares the Retrofit service interfaces the app uses to call its backend. The outer JalveTecApi
 * holds one streaming download, and each nested interface groups the calls for one feature area.
 * Retrofit builds each method from its annotations: @Query and @QueryMap go into the URL, @Field
 * and @FieldMap go into a form body, and @Part goes into a multipart body. The declared return
 * type decides how the reply is delivered and parsed. Replies come back as Rx Observable,
 * DataBuilder or plain Call, so the Retrofit instance needs call adapters for Observable and
 * DataBuilder and converters for the response classes. Relative paths resolve under the base URL's
 * path, while paths starting with "/" resolve from the host root.
 */
package com.jalvetec.business.http

import com.jalvetec.business.data.BannerData
import com.jalvetec.business.data.ButtonData
import com.jalvetec.business.data.CodeData
import com.jalvetec.business.data.CollegeHomeData
import com.jalvetec.business.data.CollegeItemData
import com.jalvetec.business.data.CommentItemData
import com.jalvetec.business.data.CompetitionData
import com.jalvetec.business.data.CompetitionInfo
import com.jalvetec.business.data.DraftData
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.DraftUploadData
import com.jalvetec.business.data.ElementNumData
import com.jalvetec.business.data.FontData
import com.jalvetec.business.data.HomeTemplateData
import com.jalvetec.business.data.InstagramData
import com.jalvetec.business.data.LessonsDirectoryData
import com.jalvetec.business.data.LessonsIntroductionData
import com.jalvetec.business.data.LessonsVideoInfoData
import com.jalvetec.business.data.MineShareData
import com.jalvetec.business.data.OrderData
import com.jalvetec.business.data.PublishData
import com.jalvetec.business.data.ShareVideoIdData
import com.jalvetec.business.data.SplashEntity
import com.jalvetec.business.data.StyleData
import com.jalvetec.business.data.SysDynamicData
import com.jalvetec.business.data.SysMsgData
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.TemplateJsonData
import com.jalvetec.business.data.TemplatesWrapperData
import com.jalvetec.business.data.ThirdLoginData
import com.jalvetec.business.data.UpdateInfoEntity
import com.jalvetec.business.data.UploadData
import com.jalvetec.business.data.UploadWithUserData
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.UserFaceData
import com.jalvetec.business.data.VideoData
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.Category
import com.jalvetec.laihuabase.model.EmptyData
import com.jalvetec.laihuabase.model.GestureMaterial
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.Page
import com.jalvetec.laihuabase.model.PictureMaterial
import com.jalvetec.laihuabase.model.RecommendTag
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.VideoMaterial
import com.jalvetec.laihuabase.pay.entity.AlipayBean
import com.jalvetec.laihuabase.pay.entity.CoinBalanceEntity
import com.jalvetec.laihuabase.pay.entity.CoinEntity
import com.jalvetec.laihuabase.pay.entity.GooglePayBean
import com.jalvetec.laihuabase.pay.entity.VIPFeatureEntity
import com.jalvetec.laihuabase.pay.entity.VIPLevelEntity
import com.jalvetec.laihuabase.pay.entity.WalletHistoryEntity
import com.jalvetec.laihuabase.pay.entity.WechatPayBean

import io.reactivex.Observable

import java.util.ArrayList
import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Each nested interface is a separate type and must be passed to Retrofit.create on its own;
 * creating JalveTecApi itself exposes only loadFile.
 */
interface JalveTecApi {
    @Streaming
    @GET
    fun loadFile(@Url fileUrl: String): Observable<ResponseBody>

    /**
     * The works list goes through a DataBuilder, while submit and delete return
     * Observable<EmptyData>, so their only result is whether the call succeeded.
     * commitCompetitionWorks puts an existing video id into the user/video/{id} path.
     * commitLocalCompetitionWorks has no id; it sends its videoId argument as the "url" field and
     * coverImg as "thumbnailUrl". Both send activityId and title as PUT form fields.
     */
    interface CompetitionApi {
        /**
         * 获取我的 我参与的活动列表
         * @param params Map params
         */
        @GET("user/activitywork")
        fun getCompetitionWorks(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<CompetitionData>>>

        /**
         * 获取活动
         */
        @GET("promotion")
        fun getCompetitionInfo(): DataBuilder<ResultData<CompetitionInfo>>

        /**
         * 提交活动视频
         */
        @PUT("user/video/{id}")
        @FormUrlEncoded
        fun commitCompetitionWorks(
            @Path("id") videoId: String, @Field("activityId") activityId: String, @Field("thumbnailUrl") thumbnailUrl: String,
            @Field("title") title: String
        ): Observable<EmptyData>

        /**
         * 提交本地视频作品
         */
        @PUT("user/video")
        @FormUrlEncoded
        fun commitLocalCompetitionWorks(
            @Field("activityId") activityId: String,
            @Field("url") videoId: String, @Field("thumbnailUrl") coverImg: String,
            @Field("title") title: String
        ): Observable<EmptyData>

        /**
         * 删除作品
         */
        @DELETE("user/activitywork/{workId}")
        fun deleteMineCompetitionActivity(@Path("workId") workId: String): Observable<EmptyData>
    }

    /**
     * All three calls are keyed by the finder item id, and the three Int values of the list call
     * are sent as given. deleteComment asks for Response<Void>, so the body is discarded and the
     * caller reads only the HTTP status from the Response.
     */
    interface CommentApi {
        /**
         * 获取评论列表
         */
        @GET("finder/comments")
        fun getFinderCommentList(
            @Query("id") id: String,
                @Query("pIndex") pIndex: Int,
                @Query("sOfPage") sOfPage: Int,
                @Query("fPage") fPage: Int
        ): Observable<ResultData<ArrayList<CommentItemData>>>
        /**
         * 发表评论
         */
        @FormUrlEncoded
        @POST("finder/reply")
        fun postComment(
                @Field("id") id: String,
                @Field("message") message: String
        ): Observable<EmptyData>
        /**
         * 删除评论
         */
        @FormUrlEncoded
        @POST("finder/delReply")
        fun deleteComment(
                @Field("id") id: String,
                @Field("commentId") commentId: String
        ): Observable<Response<Void>>
    }

    /**
     * getHomeCategory and checkSplash use paths starting with "/", so they resolve from the host
     * root rather than under the base URL path like the other home calls. findGreat posts only the
     * id and parses a CodeData. getStyle wraps its list in ResultData while getBanner and
     * getTemplate parse bare lists.
     */
    interface HomeApi {
        /**
         * 获取横幅列表
         */
        @GET("home/banner")
        fun getBanner(@Query("category") category: Int): Observable<List<BannerData>>
        /**
         * 获取热门分类
         */
        @GET("/home/hotCategory")
        fun getHomeCategory(): Observable<List<HomeTemplateData>>
        /**
         * 获取模板列表
         */
        @GET("home/template")
        fun getTemplate(@QueryMap params: HashMap<String, String>): Observable<List<TemplateData>>
        
        /**
         * 获取选题列表
         */
        @GET("finder")
        fun getFindData(@QueryMap  params: HashMap<String, String>): Observable<List<TemplateData>>
        
        /**
         * 获取热门风格列表
         */
        @GET("home/style")
        fun getStyle(): Observable<ResultData<List<StyleData>>>
        /**
         * 点赞
         */
        @FormUrlEncoded
        @POST("finder/great")
        fun findGreat(@Field("id") id: String): Observable<CodeData>
        /**
         * 广告
         */
        @GET("/common/config")
        fun checkSplash(@Query("type") type: Int): Observable<ResultData<SplashEntity>>
        /**
         * Parses the reply directly as a list of HomeTemplateData with no ResultData wrapper, the
         * same element type getHomeCategory reads from home/hotCategory.
         */
        @GET("home")
        fun home() : Observable<ArrayList<HomeTemplateData>>
        /**
         * Same endpoint as getTemplate, but the reply is read as a ResultData-wrapped ArrayList
         * through DataBuilder. The map values are Any and are sent by their string form, so Int
         * values can be put in unconverted. Retrofit rejects a null key or value in a QueryMap
         * with an exception.
         */
        @GET("home/template")
        fun templateList(@QueryMap params: HashMap<String, Any>) : DataBuilder<ResultData<ArrayList<TemplateData>>>
        /**
         * Both Int arguments are sent as query parameters on home/templateHome, and the reply is
         * parsed into one TemplatesWrapperData object rather than a list.
         */
        @GET("home/templateHome")
        fun getHomeTemplate(@Query("fPage") fPage:Int,@Query("direction")direction:Int): Observable<TemplatesWrapperData>
    }

    interface UserApi {
        /**
         * 忘记或修改密码
         */
        @PUT("user/password")
        @FormUrlEncoded
        fun editOrFindPassword(
            @Field("action") action: String, @Field("phone") phone: String,
            @Field("oldpsw") oldPsw: String? = null,
            @Field("psw") psw: String? = null
        ): Observable<ResultData<Any>>

        /**
         * 绑定/解绑手机
         * @param action  String 绑定/解绑标志
         * @param phone  String 手机
         * @param code String 验证码
         * @param psw String 密码
         */
        @PUT("user/phone")
        @FormUrlEncoded
        fun bindOrUnbindPhone(
            @Field("action") action: String, @Field("phone") phone: String,
            @Field("code") code: String, @Field("psw") psw: String
        ): Observable<ResultData<Any>>

        /**
         * Both identifiers have defaults, so a caller may pass just one. The default for the other
         * is still sent, because Retrofit drops only null query values.
         */
        @GET("verify/new")
        fun sendVerifyCode(
            @Query("phone") phone: String = "",
            @Query("email") email: String = ""
        ): Observable<ResultData<Any>>
        /**
         * A PUT with no parameters; Retrofit sends it with an empty request body.
         */
        @PUT("logout")
        fun logout(): DataBuilder<ResultData<Any>>
        /**
         * 获取用户信息
         */
        @GET("user/info")
        fun getUserInfo(): Observable<UserEntity>
        /**
         * 更新用户信息
         */
        @PUT("user/info")
        @FormUrlEncoded
        fun editUserInfo(
            @FieldMap params : HashMap<String, Any>
        ): DataBuilder<ResultData<Any>>

        /**
         * Sends email, psw and source as a form. The reply is parsed as ResultData<Any>, not as a
         * UserEntity like login.
         */
        @FormUrlEncoded
        @POST("register")
        fun register(
            @Field("email") email: String,
            @Field("psw") psw: String,
            @Field("source") source: String
        ): Observable<ResultData<Any>>
        /**
         * 登陆
         */
        @FormUrlEncoded
        @POST("login")
        fun login(
            @Field("account") account: String,
            @Field("psw") psw: String
        ): Observable<UserEntity>
        /**
         * 第三方登陆
         */
        @FormUrlEncoded
        @POST("login/platform")
        fun thirdLogin(@FieldMap params : Map<String, Any>): Observable<ThirdLoginData>
        /**
         * Instagram个人信息
         */
        @GET
        fun getInstrgamUserInfo(@Url url : String) : Observable<InstagramData>
        /**
         * A plain GET whose only result is the ResultData status; the nickname goes out as a query
         * parameter.
         */
        @GET("register/nickname")
        fun nicknameChecker(@Query("nickname") nickname: String): Observable<ResultData<Any>>
        /**
         * This overload takes only acc and sends a GET to register/account. The three-argument
         * overload below shares the name but sends a PUT to user/account with action and type
         * added, so the argument count chooses the endpoint.
         */
        @GET("register/account")
        fun accountChecker(@Query("acc") acc: String): Observable<ResultData<Any>>
        /**
         * 邮箱或手机注册校验
         * @param acc String
         * @param action String
         * @param type INt
         */
        @PUT("user/account")
        fun accountChecker(@Query("acc") acc: String, @Query("action") action: String, @Query("type") type: Int): Observable<ResultData<Any>>
        /**
         * 修改密码
         */
        @FormUrlEncoded
        @PUT("user/password")
        fun resetOrRevisePasswd(@FieldMap params: HashMap<String, String>): Observable<ResultData<Any>>
        /**
         * 获取邮箱验证码
         */
        @GET("verify/mailCode/new")
        fun sendEmailCode(@Query("email") email: String): Observable<ResultData<Any>>
        /**
         * 获取短信验证码
         */
        @GET("verify/phoneCode/new")
        fun sendSmsCode(@Query("phone") phone: String): Observable<ResultData<Any>>
        /**
         * 校验短信验证码
         */
        @FormUrlEncoded
        @PUT("verify/phoneCode")
        fun verifySmsCode(@Field("phone") phone: String, @Field("code") code: String): Observable<ResultData<Any>>
        /**
         * 校验邮箱验证码
         */
        @PUT("verify/mailCode")
        fun verifyEmailCode(@Query("email") email: String, @Query("code") code: String): Observable<ResultData<Any>>

        /**
         * 校验邮箱或手机验证码
         */
        @FormUrlEncoded
        @PUT("verify")
        fun verifyCode(@Field("email") email: String = "", @Field("code") code: String): Observable<ResultData<Any>>
        /**
         * 查询订单
         */
        @PUT("user/orders")
        fun queryOrders(
            @Query("type") type: String, @Query("timeType") timeType: String,
            @Query("timeValues") timeValues: Int
        ): Observable<OrderData>
        /**
         * 检查版本更新
         */
        @GET("common/config")
        fun checkVersion(): Observable<UpdateInfoEntity>
    }

    /**
     * Checkout calls share endpoints and differ by the payType field and the reply class. On
     * user/vip/orders, lessonCollege/orders and user/recharge, payType defaults to 1 for calls
     * parsed as AlipayBean, 2 for WechatPayBean and 3 for the coin calls parsed as
     * ResultData<Any>. For Kotlin callers the compiler fills in the default before the Retrofit
     * proxy sees the call, so the field is sent unless overridden. couponId defaults to null and
     * is then left out of the form.
     */
    interface PayApi {
        /**
         * 获取支付宝支付订单信息
         */
        @FormUrlEncoded
        @POST("user/vip/orders")
        fun getVIPAlipayPayOrderInfo(
            @Field("month") month: String, @Field("goodsId") iapId: String,
            @Field("payType") type: Int = 1, @Field("couponId") couponId: String? = null
        ): Observable<AlipayBean>
        /**
         * 获取微信支付信息
         */
        @FormUrlEncoded
        @POST("user/vip/orders")
        fun getVIPWechatPayOrderInfo(
            @Field("month") month: String, @Field("goodsId") iapId: String,
            @Field("payType") type: Int = 2, @Field("couponId") couponId: String? = null
        ): Observable<WechatPayBean>
        /**
         * 支付宝充值
         */
        @FormUrlEncoded
        @POST("user/recharge")
        fun getRechargeAlipayPayOrderInfo(
            @Field("goodsId") goodsId: String,
            @Field("payType") type: Int = 1
        ): Observable<AlipayBean>
        /**
         * 微信充值
         */
        @FormUrlEncoded
        @POST("user/recharge")
        fun getRechargeWechatPayOrderInfo(
            @Field("goodsId") goodsId: String,
            @Field("payType") type: Int = 2
        ): Observable<WechatPayBean>

        /**
         * getVipList and this file's getVipFratureLimit read the same user/vip URL. The first
         * parses a bare ArrayList<VIPLevelEntity>, the second a ResultData-wrapped
         * ArrayList<VIPFeatureEntity>.
         */
        @GET("user/vip")
        fun getVipList(): Observable<ArrayList<VIPLevelEntity>>

        @GET("user/vip")
        fun getVipFratureLimit(): Observable<ResultData<ArrayList<VIPFeatureEntity>>>

        @GET("session/coin")
        fun getCoinBalance(): Observable<ResultData<CoinBalanceEntity>>

        /**
         * GET on user/recharge is parsed as a ResultData list of CoinEntity, while the POST calls
         * above on the same path create recharge orders; only the verb separates them.
         */
        @GET("user/recharge")
        fun getCoinList(): Observable<ResultData<ArrayList<CoinEntity>>>

        /**
         * Sends a GET to user/orders with an Int type filter. UserApi.queryOrders sends a PUT to
         * the same path with different query names and parses OrderData.
         */
        @GET("user/orders")
        fun getWalletHistory(@Query("type") type: Int): Observable<ResultData<ArrayList<WalletHistoryEntity>>>

        /**
         * Checks a payment by its trade number; with EmptyData the caller learns only whether the
         * request succeeded.
         */
        @GET("payment/checkFinished")
        fun checkPayFinished(@Query("tradeNo") tradeNo: String): Observable<EmptyData>

        /**
         * Coin variant of the VIP order: the same endpoint and fields as the Alipay and WeChat VIP
         * calls, with payType 3 by default and a ResultData<Any> reply.
         */
        @FormUrlEncoded
        @POST("user/vip/orders")
        fun payVIPWithCoin(@Field("month") month: String, @Field("goodsId") iapId: String,
                           @Field("payType") type: Int = 3, @Field("couponId") couponId: String? = null): Observable<ResultData<Any>>

        /**
         * Lesson orders go to lessonCollege/orders with goodsId and no month field; payType
         * defaults to 3 here.
         */
        @FormUrlEncoded
        @POST("lessonCollege/orders")
        fun payLessonsWithCoin(@Field("goodsId") iapId: String, @Field("payType") type: Int = 3, @Field("couponId") couponId: String? = null): Observable<ResultData<Any>>

        /**
         * Same lesson order endpoint with payType 1 by default, parsed as AlipayBean.
         */
        @FormUrlEncoded
        @POST("lessonCollege/orders")
        fun getLessonsAlipayPayOrderInfo(@Field("goodsId") iapId: String,
                                         @Field("payType") type: Int = 1, @Field("couponId") couponId: String? = null
        ): Observable<AlipayBean>


        /**
         * Same lesson order endpoint with payType 2 by default, parsed as WechatPayBean.
         */
        @FormUrlEncoded
        @POST("lessonCollege/orders")
        fun getLessonsWechatPayOrderInfo(@Field("goodsId") iapId: String,
                                         @Field("payType") type: Int = 2, @Field("couponId") couponId: String? = null
        ): Observable<WechatPayBean>


        /**
         * Unlike the other VIP order calls, this one sends goodsType (default 11) instead of
         * payType and omits month and couponId; the reply is read as GooglePayBean.
         */
        @FormUrlEncoded
        @POST("user/vip/orders")
        fun getVIPGPOrderInfo(
            @Field("goodsId") iapId: String,
            @Field("goodsType") type: Int = 11

        ): Observable<GooglePayBean>

        /**
         * Posts orderInfo, tradeNo and sign together as one form to payment/checkGooglePay; with
         * EmptyData, success is the only result.
         */
        @FormUrlEncoded
        @POST("payment/checkGooglePay")
        fun checkGooglePlayFinish(
            @Field("orderInfo") orderInfo: String, @Field("tradeNo") tradeNo: String,
            @Field("sign") sign: String
        ): Observable<EmptyData>
    }
    /**
     * getMineDraft and getDraft share GET user/draft. The first passes a query map and expects a
     * list of DraftEntity; the second sends only id and expects one DraftData. deleteDraft puts
     * the id into the path, while copyDraft sends it as a query parameter on a POST with an empty
     * body.
     */
    interface MineApi {
        /**
         * 获取我的草稿箱列表
         * @param params HashMap<String, Any> 查询参数
         */
        @GET("user/draft")
        fun getMineDraft(@QueryMap params : HashMap<String, Any>): DataBuilder<ResultData<ArrayList<DraftEntity>>>

        /**
         * 编辑器草稿回显
         */
        @GET("user/draft")
        fun getDraft(@Query("id") id: String): DataBuilder<ResultData<DraftData>>
        /**
         * 草稿箱复制
         */
        @POST("user/draft/copy")
        fun copyDraft(@Query("id") draftId: String): Observable<ResultData<Any>>

        /**
         * 删除草稿
         */
        @DELETE("user/draft/{id}")
        fun deleteDraft(@Path("id") draftId: String): DataBuilder<ResultData<Any>>

        /**
         * Deletes a video by the id in the path. user/video is also the GET path for getMineVideo
         * and the POST path for publishVideo, so the verb selects the action.
         */
        @DELETE("user/video/{id}")
        fun deleteVideo(@Path("id") videoId : String) : DataBuilder<ResultData<Any>>

        /**
         * 获取我的模板列表
         */
        @GET("user/template")
        fun getMineTemplate(@QueryMap params : HashMap<String, Any>): Observable<List<TemplateData>>

        /**
         * 发布视频
         */
        @FormUrlEncoded
        @POST("user/video")
        fun publishVideo(@FieldMap params: HashMap<String, Any>): Observable<PublishData>

        /**
         * 发布草稿
         */
        @FormUrlEncoded
        @POST("user/draft")
        fun uploadDraft(@FieldMap params: HashMap<String, Any>): Observable<ResultData<DraftUploadData>>

        /**
         * The template id goes in the query string because this DELETE path has no placeholder.
         */
        @DELETE("user/template")
        fun deleteTemplate(@Query("id") templateId : String) : Observable<ResultData<Any>>
        /**
         * 我的模板列表
         */
        @GET("user/template")
        fun mineTemplate(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<TemplateData>>>

        /**
         * 种草
         */
        @GET("/common/uuid")
        fun mineShare(@HeaderMap headers : HashMap<String, Any>,@QueryMap params : HashMap<String, Any>): DataBuilder<ResultData<MineShareData>>

        /**
         * Same user/video GET that ElementApi.getMyVideo uses, parsed here as VideoData instead of
         * MediaMaterial.
         */
        @GET("user/video")
        fun getMineVideo(@QueryMap params : HashMap<String, Any>): DataBuilder<ResultData<ArrayList<VideoData>>>

        /**
         * 我的消息
         */
        @GET("user/inform")
        fun sysDynamic(@QueryMap param: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<SysDynamicData>>>

        /**
         * Built like sysDynamic, with a query map in and a ResultData-wrapped list out, but it
         * reads common/message instead of user/inform.
         */
        @GET("common/message")
        fun sysMsg(@QueryMap param: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<SysMsgData>>>
        /**
         * 刷新用户session
         */
        @GET("session/new")
        fun flashSession(): Observable<UserEntity>
        /**
         * 扣减去水印次数
         * @param watermark Int
         */
        @FormUrlEncoded
        @POST("user/video/watermark")
        fun reduceWaterMarkCount(@Field("watermark") watermark: Int = 1): Observable<UserEntity>
    }
    /**
     * getFavorites and getFavoriteList read the same "/user/favorites" path from the host root.
     * One goes through DataBuilder with a ResultData wrapper; the other parses a bare list.
     * favoritesMaterial posts to the relative user/favorites, and when isCancel is left null that
     * field is omitted from the form.
     */
    interface CreativeApi {
        /**
         * 获取模板收藏
         */
        @GET("/user/favorites")
        fun getFavorites(@QueryMap params : HashMap<String, Any>): DataBuilder<ResultData<ArrayList<TemplateData>>>
        /**
         *获取收藏列表
         */
        @GET("/user/favorites")
        fun getFavoriteList(@QueryMap params : HashMap<String, Any>): Observable<ArrayList<TemplateData>>
        /**
         * 收藏和取消收藏
         */
        @FormUrlEncoded
        @POST("user/favorites")
        fun favoritesMaterial(
            @Field("type") type: Int, @Field("id") id: String,
            @Field("isCancel") isCancel: Int? = null
        ): Observable<CodeData>
    }

    /**
     * Most element calls go to common/material and differ only in the query map and the reply
     * type, so only the map contents tell those requests apart. getMyMusic and getMyVideo each
     * have a map-based DataBuilder form and a form with explicit Int arguments returning Page;
     * getMusic has two explicit forms. In getGesture, fPage defaults to whatever sOfPage is, so
     * getGesture(pIndex = 2) sends sOfPage=10 and fPage=10.
     */
    interface ElementApi {
        /**
         * 素材统计条数
         * @param params HashMap<String, Any>
         */
        @GET("common/material/findAll")
        fun findAllElementNum(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<ElementNumData>>>

        /**
         * 查询单个元素
         */
        @GET("common/material")
        fun singeElementById(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<TemplateData>>

        /**
         * This user/pic call takes a query map through DataBuilder, while getMyPicture below sends
         * pIndex and sOfPage directly and parses a Page<PictureMaterial>.
         */
        @GET("user/pic")
        fun getMyPic(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<MediaMaterial>>>


        @GET("user/music")
        fun getMyMusic(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<MediaMaterial>>>


        @GET("user/video")
        fun getMyVideo(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<MediaMaterial>>>

        /**
         * 获取元素下按钮素材分类
         */
        @GET("common/material")
        fun getButtonStyle(@QueryMap params: HashMap<String, String>): Observable<ArrayList<ButtonData>>

        /**
         *
         * 获取模板json
         */

        @GET("/common/material/templateData")
        fun getTemplateData(@Query("id") id: String): Observable<TemplateJsonData>

        /**
         * Same endpoint, parameter type and return type as getElementList below.
         */
        @GET("common/material")
        fun getCommonElement(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<TemplateData>>>

        /**
         * 删除图片
         */
        @DELETE("user/pic/{id}")
        fun deletePic(@Path("id") id: String): DataBuilder<ResultData<Any>>

        /**
         * 删除音乐
         */
        @DELETE("user/music/{id}")
        fun deleteMusic(@Path("id") id: String): DataBuilder<ResultData<Any>>

        /**
         * Fonts also come from common/material; only the query map and the FontData element type
         * set this call apart.
         */
        @GET("common/material")
        fun getFont(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<FontData>>>

        /**
         * 获取所有上传音乐
         */
        @GET("user/music")
        fun getMyMusic(
            @Query("pIndex") pIndex: Int, @Query("sOfPage") sOfPage: Int = 10,
            @Query("musicType") musicType: Int
        ): Observable<Page<MediaMaterial>>

        /**
         * 获取所有上传手势图片
         */
        @GET("common/material")
        fun getGesture(
            @Query("pIndex") pIndex: Int, @Query("sOfPage") sOfPage: Int = 10,
            @Query("fPage") fPage: Int = sOfPage,
            @Query("type") type: Int = ValueOf.ElementFileType.GESTURE_IMG.materialType
        ): Observable<Page<GestureMaterial>>

        /**
         * 获取所有上传图片
         */
        @GET("user/pic")
        fun getMyPicture(
            @Query("pIndex") pIndex: Int, @Query("sOfPage") sOfPage: Int = 10
        ): Observable<Page<PictureMaterial>>

        /**
         * With only pIndex given, the request also carries sOfPage=10, fileType=26 and type=0. Any
         * of these defaults can be overridden by naming the argument.
         */
        @GET("user/video")
        fun getMyVideo(
            @Query("pIndex") pIndex: Int, @Query("sOfPage") sOfPage: Int = 10,
            @Query("fileType") fileType: Int = 26, @Query("type") type: Int = 0
        ): Observable<Page<VideoMaterial>>

        /*
         * 获取音乐列表
         */
        @GET("common/material")
        fun getMusic(
            @Query("category") category: Int, @Query("style") style: Int,
            @Query("pIndex") pIndex: Int, @Query("sOfPage") sOfPage: Int = 10,
            @Query("type") type: Int = 5
        ): Observable<Page<MediaMaterial>>

        /**
         * Kotlin picks this getMusic overload by argument types: it takes a String keyword third,
         * where the other overload takes Int values throughout. Called as getMusic(pIndex = 1,
         * keyword = k, style = s), it also sends sOfPage=10 and the type from
         * ValueOf.ElementFileType.MUSIC.
         */
        @GET("common/material")
                /*
          * 参数	keyword	搜索关键字
          */
        fun getMusic(
            @Query("pIndex") pIndex: Int, @Query("sOfPage") sOfPage: Int = 10,
            @Query("keyword") keyword: String, @Query("style") style: Int,
            @Query("type") type: Int = ValueOf.ElementFileType.MUSIC.materialType
        ): Observable<Page<MediaMaterial>>

        /*
         * 获取素材列表
         */
        @GET("common/material")
        fun getElementList(@QueryMap params: HashMap<String, Any>): DataBuilder<ResultData<ArrayList<TemplateData>>>


        /**
         * 根据ID获取模板
         *
         */
        @GET("common/material")
        fun getSinleElementById(@QueryMap params: HashMap<String, String>): Observable<TemplateData>

        /**
         * Same common/material query as getElementList, but parsed as a bare ArrayList on an
         * Observable instead of through DataBuilder.
         */
        @GET("common/material")
        fun getElement(@QueryMap params: HashMap<String, Any>): Observable<ArrayList<TemplateData>>

        /**
         * Reads "/home/style" from the host root into a ResultData-wrapped list, where
         * HomeApi.getStyle uses the relative home/style.
         */
        @GET("/home/style")
        fun homeStyle() : DataBuilder<ResultData<ArrayList<StyleData>>>
    }

    interface ShareApi {
        /**
         * Posts the string map as form fields to "/share/video" at the host root and parses a
         * ShareVideoIdData.
         */
        @FormUrlEncoded
        @POST("/share/video")
        fun CreateShareVideo(@FieldMap params: HashMap<String, String>): Observable<ShareVideoIdData>

    }
    /**
     * All three calls use "/user/face" at the host root. userFace posts a form and returns a Call,
     * which the caller runs with execute or enqueue rather than through Rx. getUserFace and
     * getUserFaces read the same record, one through DataBuilder and one as a Call.
     */
    interface ModellingApi {
        /**
         * 变漂亮打分记录
         */
        @FormUrlEncoded
        @POST("/user/face")
        fun userFace(@FieldMap params: HashMap<String, String>) : Call<CodeData>

        /**
         * 获取用户变漂亮打分记录
         */
        @GET("/user/face")
        fun getUserFace(): DataBuilder<ResultData<UserFaceData>>

        /**
         * 获取用户变漂亮打分记录userfaces
         */
        @GET("/user/face")
        fun getUserFaces(): Call<ResultData<UserFaceData>>
    }
    interface CommonApi {
        /**
         * 获取推荐分类
         * @param type Int 类型
         * @param style Int 风格
         */
        @GET("home/category")
        fun getCategory(
                @Query("type") type: Int,
                @Query("style") style: Int
        ): Observable<List<Category>>

        /**
         * 标签推荐
         */
        @GET("common/material/recommendTag")
        fun getRecommendTag(@Query("type") type: Int): Observable<List<RecommendTag>>

        @GET("common/material/recommendTag")
        fun recommendTag(@Query("type") type: Int): DataBuilder<ResultData<ArrayList<RecommendTag>>>
        /**
         * 上传文件
         */
        @Multipart
        @POST("upload/file")
        fun uploadFile(@Part file: MultipartBody.Part): DataBuilder<ResultData<UploadData>>

        /**
         * Same upload as uploadFile, but returned as a Call, so a caller on a background thread
         * can run execute and block until the result arrives.
         */
        @Multipart
        @POST("upload/file")
        fun uploadFileSync(@Part file: MultipartBody.Part): Call<ResultData<UploadData>>

        /**
         * 变漂亮上传图片
         */
        @Multipart
        @POST("/upload/fileWithUser")
        fun uploadFileWithUser(@Part file: MultipartBody.Part, @QueryMap params: HashMap<String, String>): DataBuilder<ResultData<UploadWithUserData>>

        /**
         * 记录浏览次数,增加热度
         */
        @GET("common/material/browse")
        fun recordBrowser(@Query("id") id: String, @Query("type") type: Int): DataBuilder<ResultData<EmptyData>>
    }

    interface ActivitiesApi {

        /**
         * Field names differ from parameter names: collegeId goes out as lessonId, name as
         * username, company as name and category as type (default 0). Arguments left null are
         * omitted, so only lessonId, type and the fields a caller passes are sent. The Response
         * wrapper gives the caller the HTTP status along with EmptyData.
         */
        @FormUrlEncoded
        @POST("lessonCollege/apply")
        fun publishInfo(
            @Field("lessonId") collegeId: String, @Field("username") name: String? = null,
            @Field("phone") phone: String? = null, @Field("position") position: String? = null,
            @Field("name") company: String? = null, @Field("code") code: String? = null,
            @Field("type") category: Int = 0
        ): Observable<Response<EmptyData>>

    }

    /**
     * Every lesson call puts the id into the path except increaseLessonsStudy. That call sends the
     * id as a query parameter and asks for Response<Void>, so no body is parsed. getMineLesson's
     * path starts with "/" and resolves from the host root.
     */
    interface LessonCollegeApi{
        /**
         * 获取动画学院课程介绍
         */
        @GET("lessonCollege/lessons/introdution/{id}")
        fun getLessonsIntroduction(@Path("id") id : String) : Observable<LessonsIntroductionData>


        /**
         * Same endpoint as getLessonsIntroduction, parsed into CollegeItemData instead of
         * LessonsIntroductionData.
         */
        @GET("lessonCollege/lessons/introdution/{id}")
        fun getLessonsIntroduction2(@Path("id") id : String) : Observable<CollegeItemData>

        /**
         * 获取动画学院课程目录
         */
        @GET("lessonCollege/lessons/directory/{id}")
        fun getLessonsDirectory(@Path("id") id : String) : Observable<LessonsDirectoryData>


        /**
         * 获取我的学院或点赞 课程列表
         */
        @GET("/lessonCollege/lessons/myCollege/{id}")
        fun getMineLesson(@Path("id") id : String, @QueryMap params : HashMap<String, Any>) : DataBuilder<ResultData<ArrayList<CollegeItemData>>>

        /**
         * 获取动画学院课程视频
         */
        @GET("lessonCollege/lessons/videoInfo/{id}")
        fun getLessonsVideoInfo(@Path("id") id : String) : Observable<LessonsVideoInfoData>

        /**
         * 动画学院课程学习次数增加
         */
        @GET("lessonCollege/lessons/study")
        fun increaseLessonsStudy(@Query("id") id : String) : Observable<Response<Void>>

    }

    /**
     * Unlike most lesson calls, both calls here wrap the reply in ResultData and return an
     * Observable rather than a DataBuilder.
     */
    interface CollegeApi{
        /**
         * 获取动画学堂初始数据
         */
        @GET("lessonCollege")
        fun getCollegeHome() : Observable<ResultData<CollegeHomeData>>
        /**
         * The id fills the {id} path segment and the map adds query parameters. Compare
         * LessonCollegeApi.getMineLesson, which uses "/lessonCollege/lessons/myCollege/{id}" from
         * the host root and returns through DataBuilder.
         */
        @GET("lessonCollege/lessons/{id}")
        fun getCollegeList(@Path("id") id : String,@QueryMap params : HashMap<String, Any>) : Observable<ResultData<ArrayList<CollegeItemData>>>
    }

}
