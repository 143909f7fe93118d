/*
 * Shows a grid of the app's built-in marker and map icon images, built from a fixed list of
 * drawable resource names, with one icon optionally highlighted. onCreateView inflates the layout
 * and hooks the grid to the click listener and empty view from the base class. It then leaves a
 * bottom margin of getBottomHeight(), picks the name to highlight and calls fill. fill turns each
 * name into an item with its drawable, drops names that have no resource, sorts the items, finds
 * the highlighted row and puts a new adapter on the grid. onSaveInstanceState stores the
 * highlighted name so a recreated fragment highlights the same icon again.
 */
package com.velsarel.android.app.gpxviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.adapter.ListItemArrayAdapter;
import com.velsarel.android.app.gpxviewer.model.ListItem;
import com.velsarel.android.app.gpxviewer.model.ListItemWithIcon;
import com.velsarel.android.app.gpxviewer.util.Util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Relies on members from ImageBrowserBaseFragment: mView, mAdapter, mOnClickListener, initViews
 * and getBottomHeight. This class writes mView and mAdapter itself, and mAdapter is replaced every
 * time fill runs.
 */
public class LibraryMarkerIconsFragment extends ImageBrowserBaseFragment {

    public static final String TAG_DIALOG_LIBRARY_MARKER_ICON = "TAG_DIALOG_LIBRARY_MARKER_ICON";
    /**
     * One key serves three purposes: the fragment argument naming the icon to highlight on first
     * display, the entry written in onSaveInstanceState, and the entry read back on recreation.
     * Because all three share the key, copying the arguments into the saved bundle and then
     * writing mHighlighted leaves a single value under it.
     */
    public static final String ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON = "ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON";

    /**
     * Assigned in onCreateView from the view with android.R.id.list and null before that. fill
     * dereferences it, so fill may only run after onCreateView has found it.
     */
    protected GridView mGridView = null;
    /**
     * Resource name of the icon to highlight, or null for none. Only onCreateView assigns it, from
     * saved state or from the arguments, and onSaveInstanceState writes it back unchanged.
     */
    private String mHighlighted = null;

    /**
     * Rebuilds the grid contents from scratch. It resolves each hard-coded name to a drawable,
     * keeps the ones that exist, sorts them, and looks for lastName in the sorted list. The index
     * given to the adapter is a position in the sorted list, not in the names array, because
     * sorting happens first. A null lastName, or one that matches no kept item, gives position -1.
     * Each call creates a new ListItemArrayAdapter and replaces mAdapter.
     */
    private void fill(String lastName) {

        // Typed as ListItem so the list can be sorted by ListItem's natural ordering and handed to
        // ListItemArrayAdapter.
        ArrayList<ListItemWithIcon> items = new ArrayList<>();

        // Each entry is looked up by name at run time, so it must match a drawable resource name
        // exactly. A name for which Util.getDrawableId returns 0 is left out of the grid rather
        // than causing an error. The order here does not decide the display order, because the
        // items are sorted afterwards. The same string also becomes the item's name, which is what
        // lastName is compared against.
        String[] names = {"map_icon_culture_amusement_park",
                "map_icon_culture_art",
                "map_icon_culture_bowling",
                "map_icon_culture_festival",
                "map_icon_culture_gambling",
                "map_icon_culture_geocache",
                "map_icon_culture_movie_theater",
                "map_icon_culture_museum",
                "map_icon_culture_music",
                "map_icon_culture_science",
                "map_icon_culture_snowman",
                "map_icon_culture_theater",
                "map_icon_events_car_accident",
                "map_icon_events_danger_skull",
                "map_icon_events_fire",
                "map_icon_events_rescue",
                "map_icon_events_shooting",
                "map_icon_healthedu_ambulance",
                "map_icon_healthedu_drugstore",
                "map_icon_healthedu_firstaid",
                "map_icon_healthedu_hospital",
                "map_icon_healthedu_medicine",
                "map_icon_healthedu_pharmacy",
                "map_icon_healthedu_school",
                "map_icon_healthedu_spa",
                "map_icon_healthedu_university",
                "map_icon_healthedu_veterinary",
                "map_icon_industry_bunker",
                "map_icon_industry_construction",
                "map_icon_industry_dam",
                "map_icon_industry_factory",
                "map_icon_industry_foundry",
                "map_icon_industry_metro",
                "map_icon_industry_mine",
                "map_icon_industry_oil_field",
                "map_icon_industry_radio_station",
                "map_icon_industry_radio_station_short",
                "map_icon_industry_recycle",
                "map_icon_industry_shipwreck",
                "map_icon_industry_water",
                "map_icon_industry_watertower",
                "map_icon_industry_windturbine",
                "map_icon_letter_blue_a",
                "map_icon_letter_blue_b",
                "map_icon_letter_blue_c",
                "map_icon_letter_blue_d",
                "map_icon_letter_green_a",
                "map_icon_letter_green_b",
                "map_icon_letter_green_c",
                "map_icon_letter_green_d",
                "map_icon_letter_red_a",
                "map_icon_letter_red_b",
                "map_icon_letter_red_c",
                "map_icon_letter_red_d",
                "map_icon_media_audio",
                "map_icon_media_award",
                "map_icon_media_photo",
                "map_icon_media_puzzle",
                "map_icon_media_qr_code",
                "map_icon_media_tag",
                "map_icon_media_video",
                "map_icon_nature_animal",
                "map_icon_nature_badger",
                "map_icon_nature_beach",
                "map_icon_nature_chicken",
                "map_icon_nature_coast",
                "map_icon_nature_covey",
                "map_icon_nature_crow",
                "map_icon_nature_desert",
                "map_icon_nature_drinking_water",
                "map_icon_nature_duck",
                "map_icon_nature_forest",
                "map_icon_nature_frog",
                "map_icon_nature_grouse",
                "map_icon_nature_hill",
                "map_icon_nature_mountains",
                "map_icon_nature_mushroom",
                "map_icon_nature_pets",
                "map_icon_nature_rodent",
                "map_icon_nature_scenic",
                "map_icon_nature_snowy",
                "map_icon_nature_stump",
                "map_icon_nature_summit",
                "map_icon_nature_tree",
                "map_icon_nature_umbrella",
                "map_icon_nature_water",
                "map_icon_nature_weed_bed",
                "map_icon_nature_zoo",
                "map_icon_number_blue_0",
                "map_icon_number_blue_1",
                "map_icon_number_blue_2",
                "map_icon_number_blue_3",
                "map_icon_number_blue_4",
                "map_icon_number_blue_5",
                "map_icon_number_blue_6",
                "map_icon_number_blue_7",
                "map_icon_number_blue_8",
                "map_icon_number_blue_9",
                "map_icon_number_green_0",
                "map_icon_number_green_1",
                "map_icon_number_green_2",
                "map_icon_number_green_3",
                "map_icon_number_green_4",
                "map_icon_number_green_5",
                "map_icon_number_green_6",
                "map_icon_number_green_7",
                "map_icon_number_green_8",
                "map_icon_number_green_9",
                "map_icon_number_red_0",
                "map_icon_number_red_1",
                "map_icon_number_red_2",
                "map_icon_number_red_3",
                "map_icon_number_red_4",
                "map_icon_number_red_5",
                "map_icon_number_red_6",
                "map_icon_number_red_7",
                "map_icon_number_red_8",
                "map_icon_number_red_9",
                "map_icon_offices_administration",
                "map_icon_offices_bank",
                "map_icon_offices_building",
                "map_icon_offices_car_rental",
                "map_icon_offices_court",
                "map_icon_offices_customs",
                "map_icon_offices_disability",
                "map_icon_offices_embassy",
                "map_icon_offices_exit",
                "map_icon_offices_fire_hydrant",
                "map_icon_offices_information",
                "map_icon_offices_library",
                "map_icon_offices_military",
                "map_icon_offices_police",
                "map_icon_offices_post_office",
                "map_icon_offices_restroom",
                "map_icon_offices_shower",
                "map_icon_offices_smoking",
                "map_icon_offices_telephone",
                "map_icon_offices_trash",
                "map_icon_people_babymarkt",
                "map_icon_people_balloons",
                "map_icon_people_bell",
                "map_icon_people_family",
                "map_icon_people_female",
                "map_icon_people_group",
                "map_icon_people_house",
                "map_icon_people_light",
                "map_icon_people_loveinterest",
                "map_icon_people_male",
                "map_icon_people_playground",
                "map_icon_people_smiley",
                "map_icon_restaurantshotels_asian_food",
                "map_icon_restaurantshotels_bar",
                "map_icon_restaurantshotels_coffee",
                "map_icon_restaurantshotels_fast_food",
                "map_icon_restaurantshotels_gourmet",
                "map_icon_restaurantshotels_hotel",
                "map_icon_restaurantshotels_icecream",
                "map_icon_restaurantshotels_italian_food",
                "map_icon_restaurantshotels_lodge",
                "map_icon_restaurantshotels_pizza",
                "map_icon_restaurantshotels_restaurant",
                "map_icon_restaurantshotels_restaurant_greek",
                "map_icon_restaurantshotels_restaurant_mexican",
                "map_icon_restaurantshotels_restaurant_vegetarian",
                "map_icon_restaurantshotels_seafood",
                "map_icon_restaurantshotels_steak",
                "map_icon_restaurantshotels_tea",
                "map_icon_restaurantshotels_winebar",
                "map_icon_sports_atv",
                "map_icon_sports_ball",
                "map_icon_sports_bike",
                "map_icon_sports_blind",
                "map_icon_sports_climbing",
                "map_icon_sports_fishing",
                "map_icon_sports_fishing2",
                "map_icon_sports_fitness",
                "map_icon_sports_fourbyfour",
                "map_icon_sports_golf",
                "map_icon_sports_hanggliding",
                "map_icon_sports_horseriding",
                "map_icon_sports_hunting",
                "map_icon_sports_ice_skating",
                "map_icon_sports_kayaking",
                "map_icon_sports_parachute",
                "map_icon_sports_sailing",
                "map_icon_sports_shooting",
                "map_icon_sports_ski",
                "map_icon_sports_snowmobiling",
                "map_icon_sports_stadium",
                "map_icon_sports_swimming",
                "map_icon_sports_trail_head",
                "map_icon_sports_water_skiing",
                "map_icon_stores_bait",
                "map_icon_stores_binoculars",
                "map_icon_stores_christmas_market",
                "map_icon_stores_computer",
                "map_icon_stores_convenience_store",
                "map_icon_stores_department_store",
                "map_icon_stores_drink",
                "map_icon_stores_flowers",
                "map_icon_stores_gifts",
                "map_icon_stores_hats",
                "map_icon_stores_jewelry",
                "map_icon_stores_kayak",
                "map_icon_stores_milk_bottle",
                "map_icon_stores_music",
                "map_icon_stores_nontop",
                "map_icon_stores_shopping_center",
                "map_icon_stores_sneakers",
                "map_icon_stores_tools",
                "map_icon_tourism_beacon",
                "map_icon_tourism_bridge",
                "map_icon_tourism_cabin",
                "map_icon_tourism_campfire",
                "map_icon_tourism_campground",
                "map_icon_tourism_cave",
                "map_icon_tourism_cemetery",
                "map_icon_tourism_church",
                "map_icon_tourism_city_large",
                "map_icon_tourism_city_small",
                "map_icon_tourism_coast_guard",
                "map_icon_tourism_footprint",
                "map_icon_tourism_fountain",
                "map_icon_tourism_ghost_town",
                "map_icon_tourism_lighthouse",
                "map_icon_tourism_marina",
                "map_icon_tourism_megalith",
                "map_icon_tourism_palm_tree",
                "map_icon_tourism_park",
                "map_icon_tourism_picnic",
                "map_icon_tourism_pyramid",
                "map_icon_tourism_regroup",
                "map_icon_tourism_rv_park",
                "map_icon_tourism_sight",
                "map_icon_tourism_star",
                "map_icon_tourism_temple",
                "map_icon_tourism_tower",
                "map_icon_transport_accesdenied",
                "map_icon_transport_airport",
                "map_icon_transport_anchor",
                "map_icon_transport_anchorprohibited",
                "map_icon_transport_baloon",
                "map_icon_transport_boat_ramp",
                "map_icon_transport_bulldozer",
                "map_icon_transport_buoy",
                "map_icon_transport_car",
                "map_icon_transport_carwash",
                "map_icon_transport_car_repair",
                "map_icon_transport_caution",
                "map_icon_transport_charging_station",
                "map_icon_transport_closedroad",
                "map_icon_transport_construction",
                "map_icon_transport_crossing",
                "map_icon_transport_curvyroad",
                "map_icon_transport_descent",
                "map_icon_transport_direction_down",
                "map_icon_transport_direction_downleft",
                "map_icon_transport_direction_downright",
                "map_icon_transport_direction_downthenleft",
                "map_icon_transport_direction_downthenright",
                "map_icon_transport_direction_left",
                "map_icon_transport_direction_leftdown",
                "map_icon_transport_direction_leftup",
                "map_icon_transport_direction_right",
                "map_icon_transport_direction_rightdown",
                "map_icon_transport_direction_rightup",
                "map_icon_transport_direction_split",
                "map_icon_transport_direction_up",
                "map_icon_transport_direction_upleft",
                "map_icon_transport_direction_upright",
                "map_icon_transport_direction_upthenleft",
                "map_icon_transport_direction_upthenright",
                "map_icon_transport_direction_uturn",
                "map_icon_transport_direction_wendepunkt",
                "map_icon_transport_fallingrocks",
                "map_icon_transport_ferry",
                "map_icon_transport_gas",
                "map_icon_transport_ground_transportation",
                "map_icon_transport_heliport",
                "map_icon_transport_highway",
                "map_icon_transport_horn",
                "map_icon_transport_intersection",
                "map_icon_transport_milemarker",
                "map_icon_transport_oil",
                "map_icon_transport_parking",
                "map_icon_transport_plane",
                "map_icon_transport_stop",
                "map_icon_transport_toll_booth",
                "map_icon_transport_train",
                "map_icon_transport_traffic_light",
                "map_icon_transport_truck",
                "map_icon_transport_tunnel",
                "map_icon_transport_van",
                "map_icon_transport_velocimeter",
                "map_marker_ball_left_azure",
                "map_marker_ball_left_chartreuse",
                "map_marker_ball_left_pink",
                "map_marker_ball_left_red",
                "map_marker_ball_left_violet",
                "map_marker_ball_left_yellow",
                "map_marker_ball_right_azure",
                "map_marker_ball_right_chartreuse",
                "map_marker_ball_right_pink",
                "map_marker_ball_right_red",
                "map_marker_ball_right_violet",
                "map_marker_ball_right_yellow",
                "map_marker_ball_straight_azure",
                "map_marker_ball_straight_chartreuse",
                "map_marker_ball_straight_pink",
                "map_marker_ball_straight_red",
                "map_marker_ball_straight_violet",
                "map_marker_ball_straight_yellow",
                "map_marker_board_azure",
                "map_marker_board_chartreuse",
                "map_marker_board_pink",
                "map_marker_board_red",
                "map_marker_board_violet",
                "map_marker_board_yellow",
                "map_marker_bubble_azure",
                "map_marker_bubble_chartreuse",
                "map_marker_bubble_pink",
                "map_marker_bubble_red",
                "map_marker_bubble_violet",
                "map_marker_bubble_yellow",
                "map_marker_chequered_flag_left_azure",
                "map_marker_chequered_flag_left_black",
                "map_marker_chequered_flag_left_blue",
                "map_marker_chequered_flag_left_green",
                "map_marker_chequered_flag_left_grey",
                "map_marker_chequered_flag_left_chartreuse",
                "map_marker_chequered_flag_left_orange",
                "map_marker_chequered_flag_left_pink",
                "map_marker_chequered_flag_left_red",
                "map_marker_chequered_flag_left_violet",
                "map_marker_chequered_flag_left_white",
                "map_marker_chequered_flag_left_yellow",
                "map_marker_chequered_flag_right_azure",
                "map_marker_chequered_flag_right_black",
                "map_marker_chequered_flag_right_blue",
                "map_marker_chequered_flag_right_green",
                "map_marker_chequered_flag_right_grey",
                "map_marker_chequered_flag_right_chartreuse",
                "map_marker_chequered_flag_right_orange",
                "map_marker_chequered_flag_right_pink",
                "map_marker_chequered_flag_right_red",
                "map_marker_chequered_flag_right_violet",
                "map_marker_chequered_flag_right_white",
                "map_marker_chequered_flag_right_yellow",
                "map_marker_drawing_pin_left_azure",
                "map_marker_drawing_pin_left_chartreuse",
                "map_marker_drawing_pin_left_pink",
                "map_marker_drawing_pin_left_red",
                "map_marker_drawing_pin_left_violet",
                "map_marker_drawing_pin_left_yellow",
                "map_marker_drawing_pin_right_azure",
                "map_marker_drawing_pin_right_chartreuse",
                "map_marker_drawing_pin_right_pink",
                "map_marker_drawing_pin_right_red",
                "map_marker_drawing_pin_right_violet",
                "map_marker_drawing_pin_right_yellow",
                "map_marker_flag_1_left_azure",
                "map_marker_flag_1_left_chartreuse",
                "map_marker_flag_1_left_pink",
                "map_marker_flag_1_left_red",
                "map_marker_flag_1_left_violet",
                "map_marker_flag_1_left_yellow",
                "map_marker_flag_1_right_azure",
                "map_marker_flag_1_right_chartreuse",
                "map_marker_flag_1_right_pink",
                "map_marker_flag_1_right_red",
                "map_marker_flag_1_right_violet",
                "map_marker_flag_1_right_yellow",
                "map_marker_flag_2_left_azure",
                "map_marker_flag_2_left_chartreuse",
                "map_marker_flag_2_left_pink",
                "map_marker_flag_2_left_red",
                "map_marker_flag_2_left_violet",
                "map_marker_flag_2_left_yellow",
                "map_marker_flag_2_right_azure",
                "map_marker_flag_2_right_chartreuse",
                "map_marker_flag_2_right_pink",
                "map_marker_flag_2_right_red",
                "map_marker_flag_2_right_violet",
                "map_marker_flag_2_right_yellow",
                "map_marker_flag_3_left_azure",
                "map_marker_flag_3_left_chartreuse",
                "map_marker_flag_3_left_pink",
                "map_marker_flag_3_left_red",
                "map_marker_flag_3_left_violet",
                "map_marker_flag_3_left_yellow",
                "map_marker_flag_3_right_azure",
                "map_marker_flag_3_right_chartreuse",
                "map_marker_flag_3_right_pink",
                "map_marker_flag_3_right_red",
                "map_marker_flag_3_right_violet",
                "map_marker_flag_3_right_yellow",
                "map_marker_flag_4_left_azure",
                "map_marker_flag_4_left_chartreuse",
                "map_marker_flag_4_left_pink",
                "map_marker_flag_4_left_red",
                "map_marker_flag_4_left_violet",
                "map_marker_flag_4_left_yellow",
                "map_marker_flag_4_right_azure",
                "map_marker_flag_4_right_chartreuse",
                "map_marker_flag_4_right_pink",
                "map_marker_flag_4_right_red",
                "map_marker_flag_4_right_violet",
                "map_marker_flag_4_right_yellow",
                "map_marker_flag_5_azure",
                "map_marker_flag_5_chartreuse",
                "map_marker_flag_5_pink",
                "map_marker_flag_5_red",
                "map_marker_flag_5_violet",
                "map_marker_flag_5_yellow",
                "map_marker_marker_inside_azure",
                "map_marker_marker_inside_chartreuse",
                "map_marker_marker_inside_pink",
                "map_marker_marker_inside_red",
                "map_marker_marker_inside_violet",
                "map_marker_marker_inside_yellow",
                "map_marker_marker_outside_azure",
                "map_marker_marker_outside_chartreuse",
                "map_marker_marker_outside_pink",
                "map_marker_marker_outside_red",
                "map_marker_marker_outside_violet",
                "map_marker_marker_outside_yellow",
                "map_marker_push_pin_1_left_azure",
                "map_marker_push_pin_1_left_chartreuse",
                "map_marker_push_pin_1_left_pink",
                "map_marker_push_pin_1_left_red",
                "map_marker_push_pin_1_left_violet",
                "map_marker_push_pin_1_left_yellow",
                "map_marker_push_pin_1_right_azure",
                "map_marker_push_pin_1_right_chartreuse",
                "map_marker_push_pin_1_right_pink",
                "map_marker_push_pin_1_right_red",
                "map_marker_push_pin_1_right_violet",
                "map_marker_push_pin_1_right_yellow",
                "map_marker_push_pin_1_straight_azure",
                "map_marker_push_pin_1_straight_chartreuse",
                "map_marker_push_pin_1_straight_pink",
                "map_marker_push_pin_1_straight_red",
                "map_marker_push_pin_1_straight_violet",
                "map_marker_push_pin_1_straight_yellow",
                "map_marker_push_pin_2_left_azure",
                "map_marker_push_pin_2_left_chartreuse",
                "map_marker_push_pin_2_left_pink",
                "map_marker_push_pin_2_left_red",
                "map_marker_push_pin_2_left_violet",
                "map_marker_push_pin_2_left_yellow",
                "map_marker_push_pin_2_right_azure",
                "map_marker_push_pin_2_right_chartreuse",
                "map_marker_push_pin_2_right_pink",
                "map_marker_push_pin_2_right_red",
                "map_marker_push_pin_2_right_violet",
                "map_marker_push_pin_2_right_yellow",
                "map_marker_push_pin_2_straight_azure",
                "map_marker_push_pin_2_straight_chartreuse",
                "map_marker_push_pin_2_straight_pink",
                "map_marker_push_pin_2_straight_red",
                "map_marker_push_pin_2_straight_violet",
                "map_marker_push_pin_2_straight_yellow",
                "map_shape_block_blue",
                "map_shape_block_green",
                "map_shape_block_red",
                "map_shape_circle_blue",
                "map_shape_circle_green",
                "map_shape_circle_red",
                "map_shape_circlex",
                "map_shape_diamond_blue",
                "map_shape_diamond_green",
                "map_shape_diamond_red",
                "map_shape_oval_blue",
                "map_shape_oval_green",
                "map_shape_oval_red",
                "map_shape_rectangle_blue",
                "map_shape_rectangle_green",
                "map_shape_rectangle_red",
                "map_shape_square_blue",
                "map_shape_square_green",
                "map_shape_square_red",
                "map_shape_triangle_blue",
                "map_shape_triangle_green",
                "map_shape_triangle_red"};

        // One pass over all names. getActivity() and getContext() are used for every name, so fill
        // expects the fragment to be attached while it runs.
        for (String name: names) {

            // Resolved on every call rather than cached. Adding an icon therefore needs only a new
            // entry in the array and a drawable with that name.
            int drawableId = Util.getDrawableId(getActivity(), name);

            // A zero id is treated as "no such drawable": the name is skipped, so it gets no cell
            // and cannot be highlighted. If every name were skipped, the adapter would be empty
            // and the grid would show its empty view instead.
            if (drawableId != 0) {

                // The drawable is loaded here, once per item, so every item holds its image from
                // the start rather than loading it when its cell comes into view. getContext()
                // must be non-null at this point or this line throws. Every item uses the
                // row_one_row_only_image layout.
                items.add(new ListItemWithIcon(this, getActivity(), name, name, name, getContext().getDrawable(drawableId), R.layout.row_one_row_only_image));
            }
        }

        // Orders the items by ListItem's compareTo. This must happen before the highlight search
        // so that position matches the row the adapter shows.
        Collections.sort(items);

        // A second list holding the same item objects in the same sorted order. Both the search
        // below and the adapter use it, so the index found refers to the sequence the grid
        // displays.
        ArrayList<ListItem> itemsList = new ArrayList<>(items);

        // Stays -1 when there is nothing to highlight or no item matches.
        int position = -1;
        // With no name to look for, the search is skipped and position stays -1.
        if (lastName != null) {

            // Linear scan over the kept items, run once per fill call.
            for (int i = 0; i < itemsList.size(); i++) {

                // Case is ignored, so a saved "MAP_SHAPE_SQUARE_RED" selects the item named
                // "map_shape_square_red". The break keeps the first match, so if two items ever
                // shared a name, only the earlier one in sorted order would be highlighted.
                if (itemsList.get(i).getName().equalsIgnoreCase(lastName)) {
                    position = i;
                    break;
                }
            }
        }

        // The third argument is the highlighted index in itemsList, or -1; the last argument is
        // passed as 0.
        mAdapter = new ListItemArrayAdapter(getActivity(), itemsList, position, 0);
        // Replaces whatever adapter the grid had before, so calling fill again shows only the new
        // items and does not append to the old ones.
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Builds the view and applies state in a fixed order: inflate, find and wire the grid, call
     * initViews, set the bottom margin, choose mHighlighted, then fill. fill must come last
     * because it needs mGridView to be assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot set to false, because the fragment framework adds the
        // returned view to container itself. A view already attached here would fail when it is
        // added a second time.
        mView = inflater.inflate(R.layout.fragment_marker_icons, container, false);

        // Found by the platform list id, so the layout must contain a GridView with that id or
        // this cast fails.
        mGridView = (GridView) mView.findViewById(android.R.id.list);
        // Taps on cells go to mOnClickListener from the base class. The listener is set before any
        // adapter exists; that works because it is only invoked when a cell is tapped.
        mGridView.setOnItemClickListener(mOnClickListener);
        // AdapterView shows this view in place of the grid while the adapter is missing or empty,
        // for example if no name resolved to a drawable.
        mGridView.setEmptyView(mView.findViewById(android.R.id.empty));

        // Called once mView and mGridView are assigned, and before the margin is set and the list
        // is filled.
        initViews();

        // The cast assumes the grid's parent in the layout is a RelativeLayout. Under any other
        // parent the params would be of a different class and this line would throw
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mGridView.getLayoutParams();

        // Makes the grid end getBottomHeight() above the bottom edge of its RelativeLayout parent.
        layoutParams.bottomMargin = getBottomHeight();

        // Setting the params again after changing the object in place makes the grid request a new
        // layout, so the new margin takes effect.
        mGridView.setLayoutParams(layoutParams);

        // Saved state takes precedence over the arguments. After recreation, the highlight comes
        // from what onSaveInstanceState wrote, not from the initial arguments.
        if (savedInstanceState != null) {
            // If the key is missing from the saved bundle, Bundle.getString returns null and no
            // icon is highlighted.
            mHighlighted = savedInstanceState.getString(ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON);
        }
        else if (getArguments() != null) {

            Bundle bundle = getArguments();
            // Without the key, mHighlighted stays null, meaning no highlight.
            if (bundle.containsKey(ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON)) {
                mHighlighted = bundle.getString(ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON);
            }
        }

        // Runs only after mGridView is set. A null mHighlighted leads to position -1 inside fill.
        fill(mHighlighted);

        return mView;
    }

    /**
     * Writes the original arguments and the current highlighted name, so a recreated fragment
     * finds both in savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (getArguments() != null) {
            // Arguments are copied first so the next line can overwrite their highlight entry with
            // mHighlighted. The reverse order would let the argument value win over the current
            // one.
            outState.putAll(getArguments());
        }

        // Written even when null. On restore, getString then gives null and onCreateView still
        // takes the saved-state branch, so the result is no highlight rather than a fall back to
        // the arguments.
        outState.putString(ARG_HIGHLIGHTED_LIBRARY_MARKER_ICON, mHighlighted);
    }
}
