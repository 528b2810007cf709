package net.eldavan.webservice;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This is the connection / join table between {@link CompanyDetails} and {@link Category}
 * A company can have many categories, a category can belong to many companies
 * So this is our many to many join table
 * 
 */

@DatabaseTable(tableName = "company_categories")
public class CompanyDetailsCategories {

    /**
     * Column names for the join table. Queries on company_categories must use these constants so
     * they match the field mappings below.
     */
    public static final String COMPANY_ID = "company_id";
    public static final String CATEGORY_ID = "category_id";

    public CompanyDetailsCategories() {
        // for ormlite
    }

    public CompanyDetailsCategories(CompanyDetails company, Category category) {
        this.company = company;
        this.category = category;
    }

    /**
     * The generated key gives each link row its own id, so the same company and category pair is
     * not prevented from being stored twice.
     */
    @DatabaseField(generatedId = true)
	int id;

	@DatabaseField(columnName = COMPANY_ID, foreign = true)
	CompanyDetails company;

	@DatabaseField(columnName = CATEGORY_ID, foreign = true)
	Category category;

    public CompanyDetails getCompany() {
        return company;
    }

    public void setCompany(CompanyDetails company) {
        this.company = company;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }
}
