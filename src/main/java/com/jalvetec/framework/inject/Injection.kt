/*
 * Builds objects by reflection and holds the app-wide IAppInject.
 */
package com.jalvetec.framework.inject

object Injection {

    private const val TAG = "Injection"

    /**
     * 反射生成一个
     */
    fun <O> newInstance(classConfig: InjectClassConfig): O? {
        // Any failure, such as a missing class or no no-arg constructor, is printed and returns
        // null.
        try {
            var clazz = Class.forName(classConfig.className)
            return clazz.newInstance() as O
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Reading this before assignment throws.
     */
    @JvmStatic
    lateinit var appInject: IAppInject
}
