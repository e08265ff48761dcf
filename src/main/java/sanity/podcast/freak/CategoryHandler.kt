package sanity.podcast.freak

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * This class is used to handle any actions related to categories.
 * Contains methods to return category id and category name.
 */
class CategoryHandler(context: Context) {
    private val appContext: Context = context
    var categories: Array<String> = context.resources.getStringArray(R.array.categories)
    val categoriesIds: Array<String> = context.resources.getStringArray(R.array.categoryIds)
    val categoryMap: HashMap<String, String> = HashMap()


    /**
     * Mapping is built before sorting, so each name pairs with the id at its original index. This
     * assumes both arrays list entries in the same order; a shorter id array throws here.
     */
    init{
        // Create mapping between category and categoryIds
        for (i in categories.indices) {
            categoryMap[categories[i]] = categoriesIds[i]
        }
        // Sort categories alphabetically
        categories.sort()
    }

    /**
     * This method returns category id of a category string.
     * @param category String category
     * @return String categoryId
     */
    fun getCategoryId(category: String): String {
        val categoryLower = category.lowercase()
        var categoryResources = getLocalizedResources(appContext, Locale("en"))
        val enCategories = categoryResources.getStringArray(R.array.categories)
        val enCategoryIds = categoryResources.getStringArray(R.array.categoryIds)
        for(i in enCategories.indices) {
            val enCategory = enCategories[i].lowercase()
            // Substring match: the first English name containing the input wins, and an empty
            // input matches the first entry.
            if(enCategory.contains(categoryLower)) {
                return enCategoryIds[i]
            }
        }
        // Empty string means no English category matched.
        return ""
    }

    /**
     * This method returns category name of an id string.
     * @param: String id
     * @return String category
     */
    fun getCategoryName(id: String): String {
        // If several names share an id, which one comes first follows HashMap order, not sorted
        // order.
        val foundKeys: MutableMap<String, String> = categoryMap.filterValues { it == id } as MutableMap<String, String>
        if (foundKeys.keys.isNotEmpty()) {
            return foundKeys.keys.first()
        }
        return appContext.resources.getString(R.string.unknown)
    }


    /**
     * Get localized resources
     */
    fun getLocalizedResources(context: Context, desiredLocale: Locale?): Resources {
        var conf: Configuration = context.resources.configuration
        // Copy the configuration so setting the locale does not change the context's own
        // resources.
        conf = Configuration(conf)
        conf.setLocale(desiredLocale)
        val localizedContext = context.createConfigurationContext(conf)
        return localizedContext.resources
    }
}
