package com.brivofen.android.ottplayer

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

object TraceHelper {
    
    /**
     * Traces are kept by key for the life of the process and never removed.
     */
    private val traces = HashMap<String, Trace>()

    // create new trace and (if startTrace == true) - start it. if trace already exists - just starts it when startTrace == true.
    fun addNewTrace(key: String, startTrace: Boolean = false) {
        val trace = traces.get(key)
        if (trace != null) {
            if (startTrace) {
                traces.get(key)?.start()
            }
        } else {
            val metric = FirebasePerformance.getInstance().newTrace(key)
            traces.put(key, metric)
            if (startTrace) {
                metric.start()
            }
        }

    }

    //stop trace if exist
    fun stopTrace(key: String) {
        // Unknown keys are ignored.
        if (traces.get(key) != null) {
            traces.get(key)?.stop()
        }
    }

    //start trace if exist
    fun startTrace(key: String) {
        if (traces.get(key) != null) {
            traces.get(key)?.start()
        }
    }

    //return trace for direct start, stop, etc.
    fun getTrace(key: String): Trace? {
        return if (traces.get(key) != null) {
            traces.get(key)
        } else {
            null
        }
    }
}
