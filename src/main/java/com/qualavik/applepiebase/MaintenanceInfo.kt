package com.qualavik.applepiebase

import org.json.JSONObject

/**
 * 점검 일시와 서버 응답 데이터를 담는 데이터 클래스
 */
class MaintenanceInfo(
    var date: Long,
    var response: JSONObject
)
