/*
 * Notified when a control starts a new scenario or action, or has no scenario for an event.
 */
package com.qualavik.mylittlepet.pet

interface OnObjScenarioEvent {
    fun onObjPlayNewScenario(objControl: ObjControl, scenario: Scenario)
    fun onObjPlayNewAction(objControl: ObjControl, action: ObjAction)
    fun onObjHasNoScenario(objControl: ObjControl, scenarioEvent : String)
}
