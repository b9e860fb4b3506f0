/*
 * Lets the user pick a service, narrowed by category and by a name prefix typed in the search
 * view, then works out which operator performs it. When onStart finds companyID unset, the
 * fragment arguments supply it and two requests go out, one for categories and one for services.
 * Their answers arrive in didReturnGetServiceCategories and didReturnGetServices. loadedServices
 * holds the server list sorted by name, while filteredServices is the list the adapter shows and
 * is rebuilt by updateSearchFilter. Choosing a category in the right-hand drawer sets
 * filteringServiceCategory and reloads the services. A tapped row calls didSelectService, which
 * either returns at once or opens the operator picker.
 */
package com.dradavex.simplesalon.ui.appointments.addAppointment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dradavex.simplesalon.R;
import com.dradavex.simplesalon.api.SimpleSalonMobileAPI;
import com.dradavex.simplesalon.model.IOperator;
import com.dradavex.simplesalon.model.IVisitCategory;
import com.dradavex.simplesalon.model.IVisitType;
import com.dradavex.simplesalon.ui.common.Constants;
import com.dradavex.simplesalon.ui.common.SSFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddServiceFragment extends SSFragment implements ServiceListener {

    private ListView searchServicesListView;
    private TextView serviceCategoryLabel;
    private SearchView searchView;
    private LinearLayout selectCategoryLayout;
    /**
     * Read from the activity's intent, and its size decides whether the operator picker is needed.
     */
    private ArrayList<IOperator> operators;

    private String companyID = null;
    private SearchServiceAdapter searchServicesAdapter = null;
    /**
     * Holds the server categories minus the excluded names, sorted, with allCategories at index 0.
     * The isSelected flags on these drive the drawer's ticks.
     */
    private List<IVisitCategory> serviceCategories = new ArrayList<IVisitCategory>();
    private List<IVisitType> loadedServices = new ArrayList<IVisitType>();
    /**
     * The same list object is handed to SearchServiceAdapter, so it is cleared and refilled in
     * place rather than replaced.
     */
    private List<IVisitType> filteredServices = new ArrayList<IVisitType>();
    private IVisitCategory filteringServiceCategory;
    /**
     * Synthetic "All" entry with VisitCategoryID -1, created in onCreateView and used as the
     * starting filter.
     */
    private IVisitCategory allCategories;
    private FilterItemAdapter servicesFilterItemAdapter = null;
    /**
     * Protected so that AddServiceActivity can read it when the operator picker returns.
     */
    protected IVisitType selectedService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.add_service_fragment, container, false);
        getActivity().setTitle("Select Service");
        if (savedInstanceState != null)
            selectedService = savedInstanceState.getParcelable("selectedService");
        // The activity must be started with an extras bundle holding "operators".
        operators = getActivity().getIntent().getExtras().getParcelableArrayList("operators");

        searchServicesListView = view.findViewById(R.id.service_search_results_list);
        searchServicesAdapter = new SearchServiceAdapter(this.getContext(), R.layout.add_service_cell, filteredServices);
        searchServicesAdapter.serviceListener = this;
        searchServicesListView.setAdapter(searchServicesAdapter);

        serviceCategoryLabel = view.findViewById(R.id.service_category_label);

        searchView = view.findViewById(R.id.service_search_view);

        // Both a submit and every keystroke re-run the filter, and returning false leaves the
        // SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                updateSearchFilter();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                updateSearchFilter();
                return false;
            }
        });

        // Returning true consumes the touch, so the keyboard is opened by showKeyboardOnSearchView
        // rather than by the view itself.
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                showKeyboardOnSearchView(searchView);
                return true;
            }
        });

        LinearLayout lytBack = view.findViewById(R.id.lytBack);
        lytBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = v.getRootView().findViewById(R.id.drawerLayout);
                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                    drawer.closeDrawer(Gravity.RIGHT);
                }
            }
        });

        selectCategoryLayout = view.findViewById(R.id.lyt_select_category);
        selectCategoryLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                showServiceCategories();
                return true;
            }
        });

        // Built here so that the first loadServices call from onStart, which runs after
        // onCreateView, already has a category to filter by.
        allCategories = new IVisitCategory();
        allCategories.VisitCategoryID = -1;
        allCategories.Name = "All";
        allCategories.isSelected = true;
        filteringServiceCategory = allCategories;

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once companyID is set, later onStart calls skip sending the requests again.
        if (this.companyID == null) {
            loadActivityArguments();
        }
    }

    private void loadActivityArguments() {
        try {
            Bundle args = getArguments();
            if (args != null) {
                companyID = args.getString("companyID");
                loadServiceCategories(companyID);
                loadServices(companyID);
            }
        } catch (Exception ex) {
        }
    }

    // Case-insensitive prefix match; an empty filter matches everything.
    private boolean itemPasses(String filter, String itemValue) {
        if (filter.length() == 0) {
            return true;
        }
        filter = filter.toUpperCase();
        itemValue = itemValue.toUpperCase();
        // For example, the filter "cut" against "Haircut" gives indexOf 4 and fails, while against
        // "Cut and Colour" it gives 0 and passes.
        int rangeStart = itemValue.indexOf(filter);
        if (rangeStart == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void updateSearchFilter() {
        // Each query change rebuilds the shown list from the full loadedServices, so both
        // narrowing and widening the query work. The query is read from searchView, not from the
        // listener's argument.
        filteredServices.clear();
        for (IVisitType service : loadedServices) {
            if (itemPasses(searchView.getQuery().toString(), service.Name)) {
                filteredServices.add(service);
            }
        }
        searchServicesAdapter.notifyDataSetChanged();
    }


    protected void loadServiceCategories(String companyID) {
        new SimpleSalonMobileAPI().getServiceCategories(this.getActivity(), this, this.companyID);
    }

    protected void loadServices(String companyID) {
        // The selected category's ID goes with the request, -1 for "All", and name filtering is
        // applied locally once the results arrive.
        new SimpleSalonMobileAPI().getServices(this.getActivity(), this, filteringServiceCategory.VisitCategoryID, this.companyID);
        updateFragmentSpinner(true, "");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The operator picker may return to a recreated screen, which still needs the service.
        outState.putParcelable("selectedService", selectedService);
    }

    @Override
    public void didSelectService(IVisitType service) {
        this.selectedService = service;
        // With exactly one operator there is nothing to choose, so the result is built here with
        // the same keys that AddServiceActivity uses. With zero or several operators the picker
        // opens instead.
        if (operators.size() == 1) {
            Intent result = new Intent();
            result.putExtra("selectedOperatorID", operators.get(0).OperatorID);
            result.putExtra("selectedOperatorName", operators.get(0).DisplayName);
            result.putExtra("selectedServiceVisitTypeID", service.VisitTypeID);
            result.putExtra("selectedServiceVisitCategoryID", service.VisitTypeCategoryID);
            result.putExtra("selectedServiceName", service.Name);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
            return;
        }
        Intent intent = new Intent(getActivity(), SelectOperatorForServiceActivity.class);
        intent.putParcelableArrayListExtra("operators", operators);
        // Started through the activity so the result lands in AddServiceActivity.onActivityResult
        // rather than in this fragment.
        getActivity().startActivityForResult(intent, Constants.RETURN_VALUE_SELECT_OPERATOR);
    }

    public void showServiceCategories() {
        ListView listView = getView().findViewById(R.id.lstSearchServices);
        FilterItemInfo[] infos;
        List<FilterItemInfo> filterInfos = new ArrayList<FilterItemInfo>();

        for (IVisitCategory category : serviceCategories) {
            // The category ID, turned into a string, becomes the row tag that the click handler
            // matches back against serviceCategories.
            filterInfos.add(new FilterItemInfo("" + category.VisitCategoryID, category.Name, category.isSelected));
        }

        infos = new FilterItemInfo[filterInfos.size()];

        for (int i = 0; i < filterInfos.size(); i++) {
            infos[i] = filterInfos.get(i);
        }
        // The adapter is created once and then given new data, so repeated drawer openings keep
        // one adapter on the list view.
        if (servicesFilterItemAdapter == null) {
            servicesFilterItemAdapter = new FilterItemAdapter(getContext(), infos);
            listView.setAdapter(servicesFilterItemAdapter);
        } else {
            servicesFilterItemAdapter.setData(infos);
            servicesFilterItemAdapter.notifyDataSetChanged();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String tag = view.findViewById(R.id.txtFilterItem).getTag().toString();
                ImageView imgTick = view.findViewById(R.id.imgFilterTick);
                Boolean selected = imgTick.getVisibility() == View.VISIBLE;
                if (selected) {
                    imgTick.setVisibility(View.INVISIBLE);
                } else {
                    imgTick.setVisibility(View.VISIBLE);
                }
                // Clearing every flag before setting one keeps a single selected category, which
                // the next showServiceCategories call turns into one tick.
                for (IVisitCategory t : serviceCategories) {
                    t.isSelected = false;
                }
                for (IVisitCategory t : serviceCategories) {
                    // For example, tapping "All" gives the tag "-1", which matches allCategories
                    // at index 0 and reloads services with ID -1.
                    if (("" + t.VisitCategoryID).equals(tag)) {
                        DrawerLayout drawer = getView().findViewById(R.id.drawerLayout);
                        drawer.closeDrawer(Gravity.RIGHT);
                        filteringServiceCategory = t;
                        filteringServiceCategory.isSelected = true;
                        serviceCategoryLabel.setText(filteringServiceCategory.Name);
                        loadServices(companyID);
                        break;
                    }
                }
            }
        });
        DrawerLayout drawer = getView().findViewById(R.id.drawerLayout);
        drawer.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void didReturnGetServiceCategories(List<IVisitCategory> categories) {
        this.serviceCategories.clear();
        for (IVisitCategory category : categories) {
            // Categories named Tasks or Value Add are left out of the drawer.
            if ("Tasks".equals(category.Name)) continue;
            if ("Value Add".equals(category.Name)) continue;
            this.serviceCategories.add(category);
        }
        Collections.sort(this.serviceCategories, new Comparator<IVisitCategory>() {
            public int compare(IVisitCategory lhs, IVisitCategory rhs) {
                return lhs.Name.compareTo(rhs.Name);
            }
        });
        // Inserted after sorting so "All" stays first whatever its name order. For example, the
        // server categories Nails, Tasks and Hair become All, Hair, Nails.
        this.serviceCategories.add(0, allCategories);
        // A drawer already open shows the categories that have now arrived.
        if (((DrawerLayout) getView().findViewById(R.id.drawerLayout)).isDrawerVisible(Gravity.RIGHT))
            showServiceCategories();
    }

    @Override
    public void didReturnGetServices(List<IVisitType> services) {
        this.updateFragmentSpinner(false, "");

        loadedServices.clear();
        loadedServices.addAll(services);
        // Sorting before filtering keeps filteredServices in alphabetical order, using
        // case-sensitive String order.
        Collections.sort(loadedServices, new Comparator<IVisitType>() {
            public int compare(IVisitType lhs, IVisitType rhs) {
                return lhs.Name.compareTo(rhs.Name);
            }
        });
        updateSearchFilter();
    }

    /**
     * Only hides the spinner and logs, so the list keeps whatever it showed before.
     */
    @Override
    public void didFailWithError() {
        updateFragmentSpinner(false, "");
        Log.i("x", "Error loading services");
    }
}
