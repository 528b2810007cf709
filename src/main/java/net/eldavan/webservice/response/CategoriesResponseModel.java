package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.Category;

public class CategoriesResponseModel extends BaseResponseModel {

    /**
     * Read from the JSON key "Categories"; null when the response omits it.
     */
    @SerializedName("Categories")
    private List<Category> categories;

    /**
     * Returns the parsed field itself, null rather than empty when the key is missing, so guard
     * before iterating.
     */
    public List<Category> getCategories() {
        return categories;
    }
}
