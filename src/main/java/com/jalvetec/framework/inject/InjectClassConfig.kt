/*
 * Lists the class names that Injection.newInstance loads by reflection.
 */
package com.jalvetec.framework.inject

/**
 * 反射生成对象的配置
 */
enum class InjectClassConfig(val className: String) {
    DaoSession("com.jalvetec.smartoon.data.dao.DaoSession"),
    AppComponent("com.jalvetec.smartoon.inject")
}
