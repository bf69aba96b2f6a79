package com.eltenix.analytics.internal.backend

import parser.ParameterParser
import org.json.JSONObject

/**
 * Configuration returned by the backend. Intervals and timeouts are in milliseconds.
 */
data class ConfigEntry(

    /** Периодичность отправки отчета	*/
    var timeForRequest: Long,

    /** Ограничение на количество событий для отдельной сессии. */
    var countForRequest: Int,

    /** Количество параметров, назначенных пользователю event */
    var eventParamsCount: Int,

    /** Время жизни сессии в мс */
    var sessionTimeout: Long,

    /** Время сервера */
    var serverTime: Long,

    /**
     * Время бездействия, через которое сессия
     * прекращает свое "псевдо" существование.
     */
    var aliveTimeout: Long,

    var userCounting: Boolean,

    /**
     * Период “склейки” валютных списаний.
     */
    var currencyAggregationTimeout: Long,

    /**
     * Параметр из ответа на конфиг, указывающий каким категорям событий запрещается отправлятсья на сервер
     */
    var exclude: ExcludeEvents? = null,

    /**
     * Параметр из ответа на конфиг, указывающий дополнительную информацию о бекенд пользователе
     */
    var userProperties: BackendUserProperties?,

    val sbsConfigVersion: Long

) : BackendConfig() {

    /**
     * exclude and userProperties are written only when non-null. Every other field is always
     * present.
     */
    val json: String
        get() {
            val jsonObject = JSONObject()
            jsonObject.accumulate("timeForRequest", timeForRequest)
            jsonObject.accumulate("countForRequest", countForRequest)
            jsonObject.accumulate("eventParamsCount", eventParamsCount)
            jsonObject.accumulate("sessionTimeout", sessionTimeout)
            jsonObject.accumulate("serverTime", serverTime)
            jsonObject.accumulate("aliveTimeout", aliveTimeout)
            jsonObject.accumulate("userCounting", userCounting)
            jsonObject.accumulate("currencyAggregationTimeout", currencyAggregationTimeout)

            exclude?.let { jsonObject.accumulate("exclude", it.json) }
            userProperties?.let {
                jsonObject.accumulate(
                    "userProperties", JSONObject()
                        .accumulate("country", it.country)
                )
            }
            jsonObject.accumulate("sbsConfigVersion", sbsConfigVersion)

            return jsonObject.toString()
        }


    companion object {
        /**
         * Used when no server config is available. Each value keeps its type. serverTime is the
         * local clock at call time, and sbsConfigVersion is 0.
         */
        fun defaultConfiguration() = ConfigEntry(
            2 * 60 * 1000.toLong(),
            10,
            20,
            10 * 60 * 1000.toLong(),
            System.currentTimeMillis(),
            5 * 60 * 1000.toLong(),
            true,
            6 * 60 * 1000.toLong(),
            null,
            null,
            EMPTY_SBS_VERSION
        )

        /**
         * The `as` cast throws ClassCastException if the parser returns anything other than a
         * ConfigEntry.
         */
        fun fromJson(json: String): ConfigEntry {
            return ParameterParser().parse(json) as ConfigEntry
        }
    }
}
