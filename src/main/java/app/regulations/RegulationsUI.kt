/*
 * Holds the regulations shown before payment, mapped from the domain model, split by screen
 * position, with per-item acceptance tracked in Compose state. The secondary constructor converts
 * domain groups and enums. The position lists and canBeSkipped are computed once at construction,
 * while allRequiredAccepted reads the live acceptance flags on each call. getAcceptanceParams
 * turns the DEFAULT and RECURRING groups into request parameters.
 */
package app.regulations

import androidx.compose.runtime.mutableStateOf
import app.config.GatewayConfig
import app.domain.RegulationPositionDomain
import app.domain.RegulationsDomain
import app.domain.ServiceModelDomain
import eu.autopay.pay.sdk.model.APGatewayPaymentGroup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * UI data model for regulations
 */
data class RegulationsUI(
    val serviceId: String,
    val messageId: String,
    val gatewayId: Long,
    val language: String,
    val serviceModel: ServiceModel,
    val regulationList: List<RegulationGroup>
) {

    /**
     * Items from all groups are flattened and split by position, keeping group order; these lists
     * are fixed at construction.
     */
    val topItems = ArrayList<RegulationItem>(
        regulationList.flatMap { it.items }.filter { it.position == RegulationPosition.TOP }
    )
    val middleItems = ArrayList<RegulationItem>(
        regulationList.flatMap { it.items }.filter { it.position == RegulationPosition.MIDDLE }
    )
    val bottomItems = ArrayList<RegulationItem>(
        regulationList.flatMap { it.items }.filter { it.position == RegulationPosition.BOTTOM }
    )
    /**
     * With no items at all this is true; otherwise it is true when no group contains an item
     * marked isRequired.
     */
    val canBeSkipped: Boolean = regulationList.flatMap { it.items }.let { items ->
        if (items.isEmpty()) {
            true
        } else {
            !regulationList.any {
                it.items.any { item ->
                    item.isRequired
                }
            }
        }
    }

    val accepted = mutableStateOf(false)

    /**
     * @return `true` when acceptances are collected, `false` otherwise
     */
    fun allRequiredAccepted(): Boolean {
        if (regulationList.isEmpty()) {
            return true
        }
        for (group in regulationList) {
            if (group.items.isEmpty()) {
                continue
            }
            // Only items flagged requiresAcceptance are checked, so a group whose items all lack
            // that flag never blocks; the first unaccepted one returns false.
            for (item in group.items) {
                if (item.requiresAcceptance && !item.accepted.value) {
                    return false
                }
            }
        }
        return true
    }

    constructor(domain: RegulationsDomain) : this(
        domain.serviceId,
        domain.messageId,
        domain.gatewayId,
        domain.language,
        when (domain.serviceModel) {
            ServiceModelDomain.PAYER -> ServiceModel.PAYER
            ServiceModelDomain.MERCHANT -> ServiceModel.MERCHANT
        },
        domain.regulationList.map { group ->
            RegulationGroup(
                group.id,
                group.type,
                group.name,
                group.items.map { item ->
                    RegulationItem(
                        item.id,
                        item.content,
                        // FOOTER items join the BOTTOM ones, and ABOVE_BUTTON items the MIDDLE ones.
                        when (item.position) {
                            RegulationPositionDomain.TOP -> RegulationPosition.TOP
                            RegulationPositionDomain.BOTTOM -> RegulationPosition.BOTTOM
                            RegulationPositionDomain.MIDDLE -> RegulationPosition.MIDDLE
                            RegulationPositionDomain.FOOTER -> RegulationPosition.BOTTOM
                            RegulationPositionDomain.ABOVE_BUTTON -> RegulationPosition.MIDDLE
                        },
                        item.isRequired,
                        item.requiresAcceptance
                    )
                }
            )
        }
    )

    /**
     * @return `true` when current regulations
     *         are related with payer.
     */
    fun isPayer(): Boolean {
        return when (serviceModel) {
            ServiceModel.PAYER -> true
            ServiceModel.MERCHANT -> false
        }
    }

    /**
     * Format regulation values for request parameters
     */
    fun getAcceptanceParams(group: APGatewayPaymentGroup): Map<String, String> {
        // A missing entry counts as enabled, because only an explicit true skips the parameters.
        if (GatewayConfig.regulationsDisabled[group] == true) {
            return emptyMap()
        }
        return regulationList
            .filter { it.type == "DEFAULT" || it.type == "RECURRING" }
            .map {
                // For example, DEFAULT becomes default and then Default, giving keys such as
                // DefaultRegulationAcceptanceID.
                val key = it.type.lowercase().replaceFirstChar { char ->
                    if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString()
                }
                // The acceptance time is the moment of this call, formatted in the default locale;
                // if two groups share a type, toMap keeps the later group's values.
                listOf(
                    Pair("${key}RegulationAcceptanceID", it.id.toString()),
                    Pair("${key}RegulationAcceptanceState", "ACCEPTED"),
                    Pair(
                        "${key}RegulationAcceptanceTime",
                        SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.getDefault()
                        ).format(Date())
                    )
                )
            }
            .flatten()
            .toMap()
    }
}
