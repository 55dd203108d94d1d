/*
 * Holds one analytics event as a mutable data class whose 22 constructor properties are mostly
 * strings, plus a test flag and an event counter. It overrides toString, hashCode and equals by
 * hand. equals and hashCode read the same 22 properties, so equal payloads always share a hash.
 * Because every property is a var, changing one after the object is stored in a hash-based set or
 * map key changes its hash.
 */
package com.appnext.nexdk.analytics.cache.models

import androidx.annotation.Keep

@Keep
data class AnalyticsEventPayload(
    var pid: String,
    var events: String,
    var did: String,
    var time: String,
    var answer: String,
    var action: String,
    var tid: String,
    var operator_: String,
    var osid: String,
    var brand: String,
    var model: String,
    var v_code: String,
    var is_test: Boolean,
    var session_id: String,
    var failure_reason: String,
    var event_counter: Int,
    var vid: String,
    var zid: String,
    var layoutId: String,
    var auid: String,
    var tidModule: String,
    var placementId: String
) {


    /**
     * Prints a labelled subset of the properties, one per line. operator_, osid, brand, model,
     * session_id and placementId are left out, so two unequal payloads can print identically.
     */
    override fun toString(): String {
        // trimMargin drops everything up to and including each leading "|" and removes the
        // trailing blank line, so the text ends with "tidModule = …" and has no final newline.
        return """event = $events
            | pid = $pid
            | did = $did
            | time = $time
            | answer = $answer
            | action = $action
            | tid = $tid
            | v_code = $v_code
            | isTest = $is_test
            | failure_reason = $failure_reason
            | event_counter = $event_counter
            | vid = $vid
            | zid = $zid
            | layoutId = $layoutId
            | auid = $auid
            | tidModule = $tidModule
        """.trimMargin()
    }

    /**
     * Folds each property into the result with the usual multiply-by-31 step, wrapping silently on
     * Int overflow. For example, pid "a" gives 97, and the next step gives 31 * 97 +
     * events.hashCode().
     */
    override fun hashCode(): Int {
        var result = pid.hashCode()
        result = 31 * result + events.hashCode()
        result = 31 * result + did.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + answer.hashCode()
        result = 31 * result + action.hashCode()
        result = 31 * result + tid.hashCode()
        result = 31 * result + operator_.hashCode()
        result = 31 * result + osid.hashCode()
        result = 31 * result + brand.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + v_code.hashCode()
        // The Boolean adds 1 when true and 0 when false.
        result = 31 * result + (if (is_test) 1 else 0)
        result = 31 * result + session_id.hashCode()
        result = 31 * result + failure_reason.hashCode()
        result = 31 * result + event_counter.hashCode()
        result = 31 * result + vid.hashCode()
        result = 31 * result + zid.hashCode()
        result = 31 * result + layoutId.hashCode()
        result = 31 * result + auid.hashCode()
        result = 31 * result + tidModule.hashCode()
        result = 31 * result + placementId.hashCode()
        return result
    }


    /**
     * Checks the properties in the same order as hashCode and returns false at the first mismatch.
     * Instances of other types are never equal to a payload.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnalyticsEventPayload) return false
        if (pid != other.pid) return false
        if (events != other.events) return false
        if (did != other.did) return false
        if (time != other.time) return false
        if (answer != other.answer) return false
        if (action != other.action) return false
        if (tid != other.tid) return false
        if (operator_ != other.operator_) return false
        if (osid != other.osid) return false
        if (brand != other.brand) return false
        if (model != other.model) return false
        if (v_code != other.v_code) return false
        if (is_test != other.is_test) return false
        if (session_id != other.session_id) return false
        if (failure_reason != other.failure_reason) return false
        if (event_counter != other.event_counter) return false
        if (vid != other.vid) return false
        if (zid != other.zid) return false
        if (layoutId != other.layoutId) return false
        if (auid != other.auid) return false
        if (tidModule != other.tidModule) return false
        if (placementId != other.placementId) return false
        return true
    }

}
