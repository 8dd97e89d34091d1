// Stand-in for Amplitude Experiment, which Maven Central does not serve: the members this app calls.
// Its deployment is a local JSON file, assets/experiment/<deployment key>.json, that maps each flag
// key to its variants and their payloads; fetch assigns each flag one of its variants by a stable
// hash of the user id (the device id when there is no user id).
package com.amplitude.experiment

import android.app.Application
import android.content.Context
import com.amplitude.analytics.connector.AnalyticsConnector
import com.amplitude.analytics.connector.AnalyticsEvent
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import org.json.JSONObject

object Experiment {
    /** The analytics SDK's default instance, whose identity and events the client shares. */
    private const val DEFAULT_INSTANCE = "\$default_instance"

    @JvmStatic
    fun initializeWithAmplitudeAnalytics(application: Application, apiKey: String, config: ExperimentConfig): ExperimentClient =
        ExperimentClient(application, apiKey, config, AnalyticsConnector.getInstance(DEFAULT_INSTANCE))
}

class ExperimentConfig private constructor(
    val automaticExposureTracking: Boolean,
    val automaticFetchOnAmplitudeIdentityChange: Boolean,
) {
    class Builder {
        private var exposures = true
        private var refetch = false
        fun automaticExposureTracking(enabled: Boolean) = apply { exposures = enabled }
        fun automaticFetchOnAmplitudeIdentityChange(enabled: Boolean) = apply { refetch = enabled }
        fun build() = ExperimentConfig(exposures, refetch)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class ExperimentUser private constructor(val userId: String?) {
    class Builder {
        private var userId: String? = null
        fun userId(userId: String?) = apply { this.userId = userId }
        /** The local deployment has no targeting, so user properties play no part. */
        fun userProperty(key: String, value: Any?) = this
        fun build() = ExperimentUser(userId)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

data class Variant(val value: String? = null, val payload: Any? = null)

class ExperimentClient internal constructor(
    private val context: Context,
    private val apiKey: String,
    private val config: ExperimentConfig,
    private val connector: AnalyticsConnector,
) {
    @Volatile private var variants = mapOf<String, Variant>()
    @Volatile private var user: ExperimentUser? = null

    init {
        if (config.automaticFetchOnAmplitudeIdentityChange) {
            connector.identityStore.addIdentityListener { fetch(user) }
        }
    }

    /** Reads the deployment and assigns the variants; a missing deployment fails the future. */
    fun fetch(user: ExperimentUser? = null): Future<ExperimentClient> = FutureTask {
        val flags = context.assets.open("experiment/$apiKey.json").bufferedReader().use { JSONObject(it.readText()) }
        val identity = connector.identityStore.getIdentity()
        val id = user?.userId ?: identity.userId ?: identity.deviceId
        this.user = user
        variants = if (id == null) emptyMap() else flags.keys().asSequence().associateWith { key ->
            val options = flags.getJSONObject(key)
            val names = options.keys().asSequence().toList()
            val name = names[Math.floorMod("$key/$id".hashCode(), names.size)]
            Variant(name, options.opt(name).takeUnless { it == JSONObject.NULL })
        }
        this
    }.also { it.run() }

    fun all(): Map<String, Variant> = variants

    /** The assigned variant, else the fallback; an assigned one is tracked as an exposure. */
    fun variant(key: String, fallback: Variant? = null): Variant {
        val variant = variants[key] ?: return fallback ?: Variant()
        if (config.automaticExposureTracking) {
            connector.eventBridge.logEvent(
                AnalyticsEvent("\$exposure", mapOf("flag_key" to key, "variant" to variant.value.orEmpty()), null)
            )
        }
        return variant
    }
}
