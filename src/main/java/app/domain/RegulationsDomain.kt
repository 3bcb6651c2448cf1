/*
 * Regulations as the gateway sends them, before RegulationsUI maps them for the screen.
 */
package app.domain

enum class ServiceModelDomain { PAYER, MERCHANT }

enum class DccEligibility { DCC_NOT_ELIGIBLE }

/** Where the gateway places an item; RegulationsUI maps each to one of its three positions. */
enum class RegulationPositionDomain { TOP, BOTTOM, MIDDLE, FOOTER, ABOVE_BUTTON }

data class RegulationItemDomain(
    val id: Long,
    val content: String,
    val position: RegulationPositionDomain,
    val isRequired: Boolean,
    val requiresAcceptance: Boolean
)

data class RegulationGroupDomain(
    val id: Long,
    val type: String,
    val name: String,
    val items: List<RegulationItemDomain>
)

data class RegulationsDomain(
    val serviceId: String,
    val messageId: String,
    val gatewayId: Long,
    val language: String,
    val serviceModel: ServiceModelDomain,
    val regulationList: List<RegulationGroupDomain>
)
