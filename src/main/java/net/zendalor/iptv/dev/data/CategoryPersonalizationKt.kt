/*
 * Turns a provider's category list into display order for the chosen sort mode, then removes
 * hidden categories.
 */
@file:JvmName("CategoryPersonalizationKt")

package net.zendalor.iptv.dev.data

fun resolveProviderCategoryOrder(
    providerCategories: List<String>,
    personalization: CategoryPersonalization,
): List<String> {
    // Drops blank names; duplicates keep their first position.
    val unique = providerCategories.filter(String::isNotBlank).distinct()
    return when (personalization.sortMode) {
        CategorySortMode.PROVIDER -> unique
        CategorySortMode.ALPHABETICAL -> unique.sortedWith(String.CASE_INSENSITIVE_ORDER)
        CategorySortMode.CUSTOM -> {
            val available = unique.toSet()
            val saved = personalization.customOrder.filter(available::contains).distinct()
            val savedSet = saved.toSet()
            // Saved names the provider lacks are dropped, and unsaved ones follow in provider
            // order; saved [B, X] with provider [A, B] gives [B, A].
            saved + unique.filterNot(savedSet::contains)
        }
    }
}

fun resolveProviderCategories(
    providerCategories: List<String>,
    personalization: CategoryPersonalization,
): List<String> {
    return resolveProviderCategoryOrder(providerCategories, personalization)
        .filterNot(personalization.hiddenCategories::contains)
}
