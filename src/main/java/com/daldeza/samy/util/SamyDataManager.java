/*
 * Gives screens one entry point for company, category, alert, branch, membership-card and voucher
 * data, backed by a local DatabaseManager and a remote Sync2Manager client. One shared instance is
 * created lazily, and reinitializeSamyDataManager replaces it with one that recreates the
 * database. Plain reads go straight to the database, while lookups by id try the database first,
 * then ask the server and write what comes back (companies, branches, cards, vouchers) into the
 * database. End-user details are cached in memory after the first database read and attached to
 * most outgoing requests. Most failures are logged and swallowed, so callers see null, an empty
 * list or partial data instead of an exception.
 */
package com.daldeza.samy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.daldeza.samy.loaders.SamyLoaderManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.Branch;
import net.eldavan.webservice.Category;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.HeaderBarLogo;
import net.eldavan.webservice.MembershipCardDetails;
import net.eldavan.webservice.MembershipCardSummary;
import net.eldavan.webservice.Region;
import net.eldavan.webservice.SimpleBranch;
import net.eldavan.webservice.TinyLogo;
import net.eldavan.webservice.VoucherDetails;
import net.eldavan.webservice.request.BranchesRequestModel;
import net.eldavan.webservice.request.CompaniesRequestModel;
import net.eldavan.webservice.request.CompanyDetailsRequestModel;
import net.eldavan.webservice.request.MembershipCardDetailsRequest;
import net.eldavan.webservice.request.MembershipCardsRequestModel;
import net.eldavan.webservice.request.VoucherDetailsRequestModel;
import net.eldavan.webservice.response.BranchesResponseModel;
import net.eldavan.webservice.response.CompaniesResponseModel;
import net.eldavan.webservice.response.CompanyDetailsResponseModel;
import net.eldavan.webservice.response.MembershipCardDetailsResponseModel;
import net.eldavan.webservice.response.MembershipCardsResponseModel;
import net.eldavan.webservice.response.VoucherDetailsResponseModel;

import org.apache.commons.io.IOUtils;

/**
 * Manages reading and syncing of data from webservices.
 */
public class SamyDataManager {
    private static final String TAG = SamyDataManager.class.getSimpleName();
    /**
     * Log tag used only by the two bootstrap message senders, separate from TAG so those messages
     * can be filtered on their own.
     */
    private final String BOOTSTRAP_TAG = "BOOTSTRAP";
    /**
     * Shared instance handed out by getSamyDataManager. reinitializeSamyDataManager overwrites it,
     * so references taken before that keep pointing at the old instance and its old database
     * manager.
     */
    private static SamyDataManager theInstance = null;
    /**
     * Server client, created only after the static getServer has been called with the application
     * context.
     */
    private Sync2Manager sync2Manager;
    private Context context;
    /**
     * Cached end-user details, null until the database returns some. Several sync methods read
     * this field directly instead of calling getEndUserDetails, so they see null if the cache was
     * never filled.
     */
    private EndUserDetails endUserDetails = null;
    /**
     * Priority queue, so remove() returns the smallest pending company id first. Only the
     * deprecated paged lookup and its cache sync use it.
     */
    private Queue<Integer> companyIdsNotSynced;
    /**
     * Filter passed to the database by the deprecated paged lookup; it starts empty on every init.
     */
    private List<Integer> activeCompanyIds;
    /**
     * Reassigned to a fresh database result on each paged lookup and then extended with server
     * results. The paged lookup returns this list itself, or a subList view of it.
     */
    private List<CompanyDetails> companyDetailsInSync;

    /**
     * Local store consulted first by every read in this class and written to after every
     * successful server fetch.
     */
    private DatabaseManager databaseManager;




    /**
     * Creates the instance on the first call only; later calls ignore the context argument. The
     * first call needs a non-null context because the constructor calls getApplicationContext on
     * it.
     */
    public static SamyDataManager getSamyDataManager(Context context) {
        if (theInstance == null) {
            theInstance = new SamyDataManager(context);
        }
        return theInstance;
    }
    
    /**
     * Passes a null context, so it works only after getSamyDataManager has already been called
     * with a real context.
     */
    public static Sync2Manager getSync2Manager() {
        return getSamyDataManager(null).sync2Manager;
    }

    /**
     * Same rule as getSync2Manager: the instance must already exist, or the constructor would be
     * called with a null context.
     */
    public static DatabaseManager getDatabaseManager() {
        return getSamyDataManager(null).databaseManager;
    }

    /**
     * Empties the in-memory id queues and result list, then loads the end-user cache. It reads
     * databaseManager, so the constructors call it last.
     */
    private void initCache() {
        companyIdsNotSynced = new PriorityQueue<>();
        companyDetailsInSync = new ArrayList<>();
        activeCompanyIds = new ArrayList<>();

        getEndUserDetails();
    }

    /**
     * Reads the database only while the cache is null. If the database has no end user, every call
     * queries it again.
     */
    public EndUserDetails getEndUserDetails() {
        if (endUserDetails == null) {
            endUserDetails = databaseManager.getEndUserDetails();
        }
        return endUserDetails;
    }

    /**
     * A null argument is ignored, so the cache cannot be cleared through this setter.
     */
    public void setEndUserDetails(EndUserDetails endUserDetails) {
        if (endUserDetails != null) {
            this.endUserDetails = endUserDetails;
        }
    }

    /**
     * Opens the existing database without recreating it. The database and server are given the
     * application context, while the given context is kept in the field.
     */
    public SamyDataManager(Context context) {
        this.context = context;
        databaseManager = new DatabaseManager(this.context.getApplicationContext(), false);
        Sync2Manager.getServer(this.context.getApplicationContext());
        sync2Manager = new Sync2Manager();
        initCache();
    }

    /**
     * Same setup as the one-argument constructor, but the caller chooses whether the database is
     * recreated; reinitializeSamyDataManager passes true.
     */
    public SamyDataManager(Context context, boolean reCreateDb) {
        this.context = context;
        databaseManager = new DatabaseManager(this.context.getApplicationContext(), reCreateDb);
        Sync2Manager.getServer(this.context.getApplicationContext());
        sync2Manager = new Sync2Manager();
        initCache();
    }

    /**
     * Reports a finished bootstrap by sending a Message whose Bundle holds success=true; the
     * receiving Handler reads the "success" key. The call is synchronized with bootstrapFailure on
     * this instance.
     */
    public synchronized void bootstrapSuccess(Handler uiHandler) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", true);
        Message message = new Message();
        message.setData(bundle);
        Log.e(BOOTSTRAP_TAG, "Sending SUCCESS message!");
        uiHandler.sendMessage(message);
    }

    /**
     * Like bootstrapSuccess but with success=false and the error text under the "message" key, for
     * the Handler to show or log.
     */
    public synchronized void bootstrapFailure(Handler uiHandler, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", false);
        bundle.putString("message", errorMessage);
        Message message = new Message();
        message.setData(bundle);
        Log.e(BOOTSTRAP_TAG, "Sending FAIL message!");
        uiHandler.sendMessage(message);
    }

    /**
     * Always builds a new instance with reCreateDb=true and makes it the shared one, discarding
     * the previous instance and its cached end-user details.
     */
    public static SamyDataManager reinitializeSamyDataManager(Context context) {
        theInstance = new SamyDataManager(context, true);
        return theInstance;
    }

    /**
     * Counts by loading the full company list from the database; a null list counts as 0.
     */
    public int getNumberOfCompanies() {
        List<CompanyDetails> companyDetailsAll = databaseManager.getAllCompanyDetails();
        return companyDetailsAll != null ? companyDetailsAll.size() : 0;
    }

    /**
     * Counts only companies the database returns as being in MySamy; a null list counts as 0.
     */
    public int getNumberOfCompaniesInMySamy() {
        List<CompanyDetails> companyDetailsAll = databaseManager.getAllCompaniesInMySamy();
        return companyDetailsAll != null ? companyDetailsAll.size() : 0;
    }

    /**
     * Loads all categories to count them; a null list counts as 0.
     */
    public int getNumberOfCategories() {
        List<Category> all = databaseManager.getAllCategories();
        return all != null ? all.size() : 0;
    }

    /**
     * Unlike the other counters, the count comes straight from the database as a long, without
     * loading the rows.
     */
    public long getNumberOfCategoriesByType(String type) {
        return databaseManager.getNumOfCategoriesByType(type);
    }

    public List<Category> getCategoriesByType(String type) {
        return databaseManager.getCategoriesByType(type);
    }

    /**
     * Fetches the company list from the server using the cached end-user details; nothing is
     * written to the database. Returns null when the server gives no response or the call throws.
     */
    public CompaniesResponseModel syncGetCompanies() {
        CompaniesResponseModel companies = null;

        try {
            CompaniesRequestModel req = new CompaniesRequestModel();
            req.updateFrom(endUserDetails);

            Log.d(TAG, "syncGetCompanies");
            companies = sync2Manager.GetCompanies(req);
            if (companies == null) {
                Log.e(TAG, "No Companies found at all from Server Response");
            } else {
                // A response whose company list is null throws here and is caught below, but the
                // response is already assigned, so it is still returned.
                Log.d(TAG, "Companies Size =" + companies.getCompanies().size());
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to sync Companies: " + e.getMessage(), e);
        }

        return companies;
    }

    /**
     * Takes out of the pending queue every id the database already holds, leaving only ids that
     * still need a server fetch.
     */
    @Deprecated
    private void syncCompanyDetailsCache() {
        List<CompanyDetails> companyDetail = databaseManager.getCompanyDetails(companyIdsNotSynced);

        Log.v(TAG, "syncCompanyDetailsCache");
        for (CompanyDetails cd : companyDetail) {
            companyIdsNotSynced.remove(cd.getId());
        }
    }

    public List<AlertDetails> getAllAlertDetails() {
        return databaseManager.getAllAlertDetails();
    }

    public List<AlertDetails> getAlertDetailsByType(String type) {
        return databaseManager.getAllAlertDetailsByType(type);
    }

    public List<AlertDetails> getAlertDetailsByTypes(List<String> types) {
        return databaseManager.getAllAlertDetailsByTypes(types);
    }

    public List<AlertDetails> getAlertDetailsByTypesAndCompany(List<String> types, Integer companyId)
    {
        return databaseManager.getAllAlertDetailsByTypesAndCompany(types, companyId);
    }

    public List<CompanyDetails> getAllCompanyDetails() {
        return databaseManager.getAllCompanyDetails();
    }

    public List<CompanyDetails> getAllCompanyDetailsByChosenCategories() {
        return databaseManager.getAllCompanyDetailsByChosenCategories();
    }

    public List<CompanyDetails> getAllCompaniesInMySamy() {
        return databaseManager.getAllCompaniesInMySamy();
    }

    public List<Category> getAllCategories() {
        return databaseManager.getAllCategories();
    }

    public List<Region> getAllRegions() {
        return databaseManager.getAllRegions();
    }

    /**
     * Returns up to firstNCompanies companies, database rows first, then fills the gap from the
     * pending id queue via the server. Example: firstNCompanies=10 with 4 rows in the database
     * gives max=6, so up to 6 ids are taken from the queue, smallest first, and their fetched
     * details are appended after the 4 rows.
     */
    @Deprecated
    public List<CompanyDetails> getCompanyDetails(int firstNCompanies, Location lastLocation) {
        try {
            // Retrieve from the database first.
            companyDetailsInSync = databaseManager.getCompanyDetails(activeCompanyIds, firstNCompanies);

            // When the database already has enough rows, the result is a subList view, not a copy,
            // of the field list.
            if (companyDetailsInSync.size() >= firstNCompanies) {
                return companyDetailsInSync.subList(0, firstNCompanies);
            }

            // Nothing is left to fetch, so the partial database result is returned as it is.
            if (companyIdsNotSynced.isEmpty()) {
                return companyDetailsInSync; // return stuff found earlier
            }

            CompanyDetailsRequestModel req = new CompanyDetailsRequestModel();

            int i = 0;
            int max = firstNCompanies - companyDetailsInSync.size();

            // try to get details for up to firstNCompanies
            while (i < max && !companyIdsNotSynced.isEmpty()) {
                // Ids leave the queue before the request is sent and are not put back if the
                // request fails.
                req.addCompanyId(companyIdsNotSynced.remove());
                i++;
            }

            // This request carries only company ids; no end-user details are attached to it.
            CompanyDetailsResponseModel resp = sync2Manager.GetCompanyDetails(req);

            List<CompanyDetails> result = resp.getCompanies();

            for (CompanyDetails r : result) {
                TinyLogo tinyLogo = r.getTinyLogo();
                HeaderBarLogo headerBarLogo = r.getHeaderBarLogo();
                Bitmap bmp;

                // On this path only the header-bar logo is downloaded and decoded. A failure is
                // logged, and the company is still saved without a bitmap.
                if (headerBarLogo != null && headerBarLogo.getUrl() != null) {
                    try {
                        InputStream is = new URL(headerBarLogo.getUrl()).openStream();
                        bmp = BitmapFactory.decodeStream(is);
                        r.getHeaderBarLogo().setBitmap(bmp);
                    } catch (Exception e) {
                        Log.e(TAG, "HeaderBarLogo Error: " + e.getMessage(), e);
                    }
                }

                // An id of 0 is not used for a branch request, so such a company is saved without
                // branches.
                if (r.getId() != 0) {
                    try {
                        BranchesRequestModel request = new BranchesRequestModel(r.getId(), null);
                        try {
                            request.updateFrom(endUserDetails);
                            if (lastLocation != null) {
                                // When the caller has a last known location, it is converted to
                                // the webservice Location type and used as the branch search
                                // point.
                                request.setSearchLocation(new net.eldavan.webservice.Location(lastLocation));
                            }
                            BranchesResponseModel branchResponse = sync2Manager.GetBranches(request);

                            if (branchResponse == null || branchResponse.getBranches() == null) {
                                String warn = String.format("No Branches found for Company %s, Response was NULL ? = %s", r.getTitle(), branchResponse == null);
                                Log.w(TAG, warn);
                            } else {
                                List<Branch> branches = new ArrayList<>();
                                // Each branch is linked back to its company and saved on its own
                                // before the whole list is attached to the company.
                                for (Branch b : branchResponse.getBranches()) {
                                    Log.v(TAG, "Updating branches for company: " + r.getTitle() + " : " + b.getLatitude() + " , " + b.getLongitude());
                                    b.setCompanyDetails(r);
                                    databaseManager.updateBranch(b);
                                    branches.add(b);
                                }
                                r.setBranches(branches);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "Unable to download braches: " + e.getMessage(), e);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to download braches: " + e.getMessage(), e);
                    }
                }

                Log.v(TAG, "Persisting image data :" + (r.getHeaderBarLogo() == null || r.getHeaderBarLogo().getImageData() == null ? 0 : r.getHeaderBarLogo().getImageData().length));
                // The company is saved whether or not the logo or branch downloads succeeded.
                databaseManager.updateCompanyDetails(r);

            }

            // Server results are appended after the database rows, so database companies come
            // first in the result.
            if (result != null) {
                companyDetailsInSync.addAll(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to sync Companies: " + e.getMessage(), e);
        }

        return companyDetailsInSync;
    }

    /**
     * Downloads the header-bar logo as raw bytes into the given object and returns that same
     * object. Nothing is saved here, so the caller must persist it. Download failures are logged,
     * and the object comes back without new image data.
     */
    public CompanyDetails updateCompanyDetailsAndImages(CompanyDetails cd) {


        try
        {
            HeaderBarLogo headerBarLogo = cd.getHeaderBarLogo();
            InputStream inputStream = null;


            if (headerBarLogo != null && headerBarLogo.getUrl() != null) {
                try {
                    // Download the full logo instead of the thumbnail
                    inputStream = new URL(headerBarLogo.getUrl().replace("CompanyThumbnail","CompanyLogo")).openStream();
                    cd.getHeaderBarLogo().setImageData(IOUtils.toByteArray(inputStream));
                    // The stored size is always 100x100, whatever the downloaded image actually
                    // measures.
                    cd.getHeaderBarLogo().setWidth(100);
                    cd.getHeaderBarLogo().setHeight(100);
                } catch (Exception e) {
                     Log.e(TAG, "HeaderBarLogo Error: " + e.getMessage(), e);
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
            }


        }
        catch(Exception e)
        {
            Log.e(TAG,"updateImages download Error: "+e.getMessage(),e);
        }

        return cd;
    }

    /**
     * Checks the database first. On a miss, it fetches the company from the server, downloads both
     * logos and its branches, and saves everything. The value returned is the one read from the
     * database at the start; details fetched from the server are saved for later calls, not
     * returned by this one.
     */
    public CompanyDetails getCompanyDetailsById(int companyId) {
        CompanyDetails companyDetails = databaseManager.getCompanyDetailsById(companyId);

        if (companyDetails == null) {

            CompanyDetailsRequestModel req = new CompanyDetailsRequestModel();
            req.addCompanyId(companyId);

            // This uses the getter, so the end-user cache is filled if needed, but the branch
            // request below reads the field directly.
            req.updateFrom(getEndUserDetails());
            try {
                CompanyDetailsResponseModel resp = sync2Manager.GetCompanyDetails(req);

                // A response with isSuccess() false is treated the same as no response: only a log
                // line, nothing saved.
                if (resp == null || !resp.isSuccess()) {
                    Log.e(TAG, "Invalid Request or NULL response from server");
                } else {

                    List<CompanyDetails> result = resp.getCompanies();

                    for (CompanyDetails r : result) {

                        TinyLogo tinyLogo = r.getTinyLogo();
                        HeaderBarLogo headerBarLogo = r.getHeaderBarLogo();
                        Bitmap bmp;

                        // The tiny logo and the header-bar logo are decoded in separate try
                        // blocks, so one failing does not stop the other.
                        if (tinyLogo != null && tinyLogo.getUrl() != null) {
                            try {
                                InputStream is = new URL(tinyLogo.getUrl()).openStream();
                                bmp = BitmapFactory.decodeStream(is);
                                r.getTinyLogo().setBitmap(bmp);
                            } catch (Exception e) {
                                Log.e(TAG, "TinyLogo Error: " + e.getMessage(), e);
                            }
                        }

                        if (headerBarLogo != null && headerBarLogo.getUrl() != null) {
                            try {
                                InputStream is = new URL(headerBarLogo.getUrl()).openStream();
                                bmp = BitmapFactory.decodeStream(is);
                                r.getHeaderBarLogo().setBitmap(bmp);
                            } catch (Exception e) {
                                Log.e(TAG, "HeaderBarLogo Error: " + e.getMessage(), e);
                            }
                        }

                        // Companies with id 0 skip the branch request, as in the paged lookup.
                        if (r.getId() != 0) {
                            try {
                                BranchesRequestModel request = new BranchesRequestModel(r.getId(), null);
                                try {
                                    request.updateFrom(endUserDetails);
                                    BranchesResponseModel branchResponse = sync2Manager.GetBranches(request);

                                    if (branchResponse == null || branchResponse.getBranches() == null) {
                                        String warn = String.format("No Branches found for Company %s, Response was NULL ? = %s", r.getTitle(), branchResponse == null);
                                        Log.w(TAG, warn);
                                    } else {
                                        List<Branch> branches = new ArrayList<>();
                                        for (Branch b : branchResponse.getBranches()) {
                                            Log.v(TAG, "Updating branches for company: " + r.getTitle() + " : " + b.getLatitude() + " , " + b.getLongitude());
                                            b.setCompanyDetails(r);
                                            databaseManager.updateBranch(b);
                                            branches.add(b);
                                        }

                                        r.setBranches(branches);
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, "Unable to download braches: " + e.getMessage(), e);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Unable to download braches: " + e.getMessage(), e);
                            }

                        }
                        Log.v(TAG, "Persisting image data :" + (r.getTinyLogo() == null || r.getTinyLogo().getImageData() == null ? 0 : r.getTinyLogo().getImageData().length));
                        // Saved even if logo or branch downloads failed above, so the next lookup
                        // by this id is served from the database.
                        databaseManager.updateCompanyDetails(r);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to sync Companies: " + e.getMessage(), e);
            }
        }

        return companyDetails;

    }



    /**
     * Clears the MySamy flag and saves each company on its own; an empty collection does nothing.
     */
    public void removeCompaniesFromMySamy(Collection<CompanyDetails> companies) {

        for (CompanyDetails comp : companies) {
            comp.setMySamy(false);
            databaseManager.updateCompanyDetails(comp);
        }
    }

    /**
     * Writes each category back as given, keeping whatever state the caller set on it.
     */
    public void saveCategoriesSelected(Collection<Category> categories) {

        for (Category c : categories) {
            databaseManager.updateCategory(c);
        }
    }

    /**
     * Sets the flag on the caller's object and saves it, so the caller's copy and the stored row
     * agree.
     */
    public void addCompanyToMySamy(CompanyDetails company) {

        company.setMySamy(true);
        databaseManager.updateCompanyDetails(company);
    }

    /**
     * Looks up the given ids in the database and asks the server only when the number of rows
     * differs from the number of ids. Example: ids {3,5,7} with two rows found gives 2 ≠ 3, so a
     * server request is made. Duplicate ids make the sizes differ too.
     */
    @Deprecated
    public List<CompanyDetails> getCompanyDetails(Collection<Integer> companyIds) {
        List<CompanyDetails> dbResult = null;

        int expectedResultSize = companyIds.size();

        try {
            // Retrieve from the database first.
            dbResult = databaseManager.getCompanyDetails(companyIds);


            if (dbResult == null || dbResult.size() != expectedResultSize) {
                List<Integer> notInDB = new ArrayList<>();
                notInDB.addAll(companyIds);

                for (CompanyDetails c : dbResult) {
                    notInDB.remove(c.getId());
                }

                CompanyDetailsRequestModel req = new CompanyDetailsRequestModel();

                // The request gets the remaining id list; no end-user details are attached to this
                // company request.
                req.setCompanyIds(notInDB);

                CompanyDetailsResponseModel resp = sync2Manager.GetCompanyDetails(req);

                List<CompanyDetails> result = resp.getCompanies();

                for (CompanyDetails r : result) {

                    TinyLogo tinyLogo = r.getTinyLogo();
                    HeaderBarLogo headerBarLogo = r.getHeaderBarLogo();
                    Bitmap bmp;

                    if (tinyLogo != null && tinyLogo.getUrl() != null) {
                        try {
                            InputStream is = new URL(tinyLogo.getUrl()).openStream();
                            bmp = BitmapFactory.decodeStream(is);
                            r.getTinyLogo().setBitmap(bmp);
                        } catch (Exception e) {
                            Log.e(TAG, "TinyLogo Error: " + e.getMessage(), e);
                        }
                    }

                    // Header-bar logo decoding is independent of the tiny logo above; each failure
                    // is only logged.
                    if (headerBarLogo != null && headerBarLogo.getUrl() != null) {
                        try {
                            InputStream is = new URL(headerBarLogo.getUrl()).openStream();
                            bmp = BitmapFactory.decodeStream(is);
                            r.getHeaderBarLogo().setBitmap(bmp);
                        } catch (Exception e) {
                            Log.e(TAG, "HeaderBarLogo Error: " + e.getMessage(), e);
                        }
                    }

                    // Only companies with a non-zero id get a branch request.
                    if (r.getId() != 0) {
                        try {
                            BranchesRequestModel request = new BranchesRequestModel(r.getId(), null);
                            try {
                                request.updateFrom(endUserDetails);
                                BranchesResponseModel branchResponse = sync2Manager.GetBranches(request);

                                if (branchResponse == null || branchResponse.getBranches() == null) {
                                    String warn = String.format("No Branches found for Company %s, Response was NULL ? = %s", r.getTitle(), branchResponse == null);
                                    Log.w(TAG, warn);
                                } else {
                                    List<Branch> branches = new ArrayList<>();
                                    for (Branch b : branchResponse.getBranches()) {
                                        Log.v(TAG, "Updating branches for company: " + r.getTitle() + " : " + b.getLatitude() + " , " + b.getLongitude());
                                        b.setCompanyDetails(r);
                                        databaseManager.updateBranch(b);
                                        branches.add(b);
                                    }

                                    r.setBranches(branches);
                                }

                            } catch (Exception e) {
                                Log.e(TAG, "Unable to download braches: " + e.getMessage(), e);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Unable to download braches: " + e.getMessage(), e);
                        }
                    }
                    Log.v(TAG, "Persisting image data :" + (r.getTinyLogo() == null || r.getTinyLogo().getImageData() == null ? 0 : r.getTinyLogo().getImageData().length));
                    // Each fetched company is saved before being added to the result.
                    databaseManager.updateCompanyDetails(r);

                }

                if (result != null) {
                    dbResult.addAll(result);
                }

                // The result holds the database rows followed by the fetched rows. When the sizes
                // already match, control falls through and the database list is returned directly.
                return dbResult;
            }

        } catch (Exception e) {
            Log.e(TAG, "Unable to sync Companies: " + e.getMessage(), e);
        }

        return dbResult;
    }

    /**
     * Asks the server for a company's branches, optionally within range and around a location. On
     * success it replaces the branch list of the stored company, saves it, notifies all loaders,
     * and returns the branches. Any failure, including missing end-user details, ends in the catch
     * below and returns null.
     */
    public List<Branch> getBranches(CompanyDetails companyDetails, Location location, Date locationTimestamp, Integer range) {

        List<Branch> list = null;

        try {
            BranchesRequestModel request = new BranchesRequestModel(companyDetails.getId(), range);

            // Thrown on purpose so the catch below logs it and the method returns null.
            if (endUserDetails == null) {
                throw new IllegalArgumentException("endUserDetails is NULL");
            }

            request.updateFrom(endUserDetails);

            if (location != null) {
                // The Android location and its timestamp go onto the request first; the search
                // Location is then built from the request itself, so both carry the same point.
                request.updateFrom(location, locationTimestamp);
                net.eldavan.webservice.Location searchLocation = new net.eldavan.webservice.Location(request);
                request.setSearchLocation(searchLocation);
            }

            BranchesResponseModel response = sync2Manager.GetBranches(request);

            if (response == null) {
                Log.e(TAG, "getBranches() NULL Server Response");
            } else if (!response.isSuccess()) {
                Log.e(TAG, "Request failed: " + response.getMessage());
            } else {
                // The stored company is re-read instead of using the argument, so the caller's
                // object does not receive the new branches.
                CompanyDetails companyDetailsById = databaseManager.getCompanyDetailsById(companyDetails.getId());
                companyDetailsById.setBranches(response.getBranches());
                databaseManager.updateCompanyDetails(companyDetailsById);

                // Loaders are told the data changed, with this class as the source, after the save
                // so they reload the new branch list.
                SamyLoaderManager.getInstance(null).notifyDataChangedOnAll(getClass());



                list = response.getBranches();
            }

        } catch (Exception ex) {
            Log.e(TAG, "getBranches Exception: " + ex.getMessage(), ex);
        }

        return list;
    }

    /**
     * Returns null when no end-user details are cached. A null or failed card response returns a
     * copy of the cards already on the given company. A successful response with details saves and
     * returns the new cards. Any other outcome, an exception included, returns an empty list.
     */
    public List<MembershipCardDetails> getMembershipCards(CompanyDetails companyDetails) {
        List<MembershipCardDetails> allCards = null;


        if (endUserDetails != null) {
            // Cards already known for the company, returned when the card request fails
            List<MembershipCardDetails> inCache = new ArrayList<>();

            if (companyDetails.getMembershipCards() != null) {
                inCache.addAll(companyDetails.getMembershipCards());
            }

            allCards = new ArrayList<>();

            MembershipCardsRequestModel request = new MembershipCardsRequestModel();
            request.addCompanyId(companyDetails.getId());
            request.updateFrom(endUserDetails);

            try {
                MembershipCardsResponseModel response = sync2Manager.GetMembershipCards(request);

                if (response == null || !response.isSuccess()) {
                    return inCache;
                } else {
                    List<MembershipCardSummary> membershipCardSummaries = response.getMembershipCards();

                    if (membershipCardSummaries != null && !membershipCardSummaries.isEmpty()) {
                        // Summaries are saved before the details request, so they stay stored even
                        // if that request fails.
                        databaseManager.updateMembershipCardSummaryCollection(membershipCardSummaries);

                        MembershipCardDetailsRequest detailsRequest = new MembershipCardDetailsRequest();
                        detailsRequest.updateFrom(endUserDetails);
                        detailsRequest.setCardSummaries(membershipCardSummaries);

                        // The details request sends back every summary the server returned, with
                        // the same end-user details.
                        MembershipCardDetailsResponseModel detailsResponse = sync2Manager.GetMembershipCardDetails(detailsRequest);

                        if (detailsResponse != null && detailsResponse.isSuccess()) {
                            List<MembershipCardDetails> membershipCardDetails = detailsResponse.getMembershipCardDetails();

                            if (membershipCardDetails != null && !membershipCardDetails.isEmpty()) {
                                Log.e(TAG, "Updating membership cards (" + membershipCardDetails.size() + ")");


                                CompanyDetails cd = databaseManager.getCompanyDetailsById(companyDetails.getId());
                                // The stored company's card list is replaced as a whole by the
                                // fetched details.
                                cd.setMembershipCards(membershipCardDetails);
                                databaseManager.updateCompanyDetails(cd);

                                allCards.addAll(membershipCardDetails);

                            } else {
                                Log.e(TAG, "NULL RESPONSE");
                            }
                        }
                    }

                }

            } catch (Exception ex) {
                Log.e(TAG, "Exception: " + ex.getMessage(), ex);
            }
        }

        return allCards;
    }

    /**
     * Returns the stored voucher, fetching it from the server on a miss. Fetched vouchers are
     * linked to their stored companies, saved together, and then read back by id, so the caller
     * gets the database copy. Returns null if the server does not supply the voucher or any step
     * throws.
     */
    public VoucherDetails getVoucherDetailsById(Integer id) {

        VoucherDetails vd = null;

        try {
            vd = databaseManager.getVoucherDetailsById(id);
            if (vd == null) {
                VoucherDetailsRequestModel request = new VoucherDetailsRequestModel();
                List<Integer> ids = new ArrayList<Integer>();
                ids.add(id);
                request.setVoucherIds(ids);
                request.updateFrom(endUserDetails);

                VoucherDetailsResponseModel responseModel = sync2Manager.GetVoucherDetails(request);

                // A failed response logs its server message and then the generic line; a null
                // response logs only the generic line.
                if (responseModel == null || !responseModel.isSuccess()) {
                    if (responseModel != null && !responseModel.isSuccess()) {
                        Log.e(TAG, "RESPONSE: " + responseModel.getMessage());
                    }
                    Log.e(TAG, "Empty RESPONSE");
                } else {
                    List<VoucherDetails> details = responseModel.getVoucherDetails();

                    if (details != null && !details.isEmpty()) {
                        Log.e(TAG, "Updating voucherdetails" + details.get(0).toString());
                        for (VoucherDetails v : details) {
                            // Each voucher gets the company the database holds for its companyId
                            // before the collection is saved.
                            v.setCompanyDetails(databaseManager.getCompanyDetailsById(v.getCompanyId()));
                        }
                        databaseManager.updateVoucherDetailsCollection(details);
                        // Read back from the database rather than taken from the response, so it
                        // stays null if the response did not contain this id.
                        vd = databaseManager.getVoucherDetailsById(id);
                    } else {
                        Log.e(TAG, "Empty list");
                        Log.e(TAG, "RESPONSE: " + responseModel.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to retrieve voucherdetails #" + id, ex);
        }

        return vd;

    }

}
