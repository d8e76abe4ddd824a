package com.jalvetec.business.main

import com.jalvetec.business.data.UpdateInfoEntity
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.mvp.IBaseView
import com.jalvetec.laihuabase.utils.schedule
import com.orhanobut.logger.Logger

class MainPresenter(var view: MainView):BasePresenter(){




    fun checkVersion(){
        RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.UserApi::class.java).checkVersion().schedule()
                .subscribe({
                    // This call also rewrites the entity's description and force, so it must run
                    // before the view sees it.
                    val checkNeedUpdate = checkNeedUpdate(AppUtils.getAppVersionCode(), it)
                    //debug 版本不强制更新
                    if (AppUtils.getAppVersionName().contains("debug")){
                        it.force = false
                    }
                    if (checkNeedUpdate){
                        view.update(it)
                    }else{
                        Logger.t(TAG).d("没有新版本")
                    }
                },{
                    it.printStackTrace()
                })
    }

    /**判新更新**/
    fun checkNeedUpdate(localVersion:Int,updateInfoEntity: UpdateInfoEntity):Boolean{
        // This mutates the passed entity: the description escapes and force are written back in
        // place.
        val code = Integer.valueOf(updateInfoEntity.versionCode)
        val description = updateInfoEntity.description
        if (!LhStringUtils.isEmpty(description)){
            // Turns a literal backslash-n pair from the server text into real line breaks.
            val formatDsc = description.replace("\\n", "\n")
            updateInfoEntity.description = formatDsc
        }
        // An equal or newer local version means no update, and force is then left untouched.
        if(localVersion >= code){
            return false
        }else{
            // Force applies when update is "1", or when local is below lastForceVersionCode. For
            // example, local 10, remote 12, lastForce 11 gives a forced update.
            updateInfoEntity.force = updateInfoEntity.update == "1"
            if (localVersion < updateInfoEntity.lastForceVersionCode){
                updateInfoEntity.force = true
            }
            return true
        }
    }

    interface MainView: IBaseView{
        fun update(data: UpdateInfoEntity)
    }

}
