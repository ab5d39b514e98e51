/*
 * Collects per-screen scroll depths for serialization: screens maps a name to a ScreenDepth, whose
 * views map an id to a ViewDepth holding a ScrollOffset and an occurrence count. toJson walks this
 * tree into {"screens": [{"name", "views": [{id, depthX, depthY, occurrence}]}]}. A JSONException
 * is logged at 'e' and the partly filled object is still returned. DepthComparator orders
 * ScrollOffsets by y and then by x.
 */
package com.soltefen.mobile.payload;

import android.text.TextUtils;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.model.JsonSerializable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ScreenDepths implements JsonSerializable {

		public static final Logger LOGGER = LoggerFactory.getLogger(ScreenDepths.class);
    public static final DepthComparator DEPTH_ORDER = new DepthComparator();
    
    public final Map<String, ScreenDepth> screens = new HashMap<>();

    @Override
    public org.json.JSONObject toJson() {
    	
        org.json.JSONObject j = new org.json.JSONObject();
        try {
            org.json.JSONArray screenDepths = new org.json.JSONArray();
            // Array order follows HashMap iteration, so screens come out in no fixed order.
            for (ScreenDepth sd : screens.values()) {
							org.json.JSONObject sdJson = sd.toJson();
		         	screenDepths.put(sdJson);
            }
            j.put("screens", screenDepths);
        } catch (org.json.JSONException ex) {
            LOGGER.store('e', "failed parse screens depths to json", ex);
        }
        // Logs the whole result at 'd' on every call.
        LOGGER.log('d', "screenDepth %s ", j);
        return j;
    }

   
    public static class ScreenDepth implements JsonSerializable {

        public final String name;
        public final Map<String, ViewDepth> views;

        public ScreenDepth(String name) {
            this.name = name;
            views = new HashMap<>();
        }

        @Override
        public org.json.JSONObject toJson() {
            org.json.JSONObject j = new org.json.JSONObject();
            try {
                j.put("name", name);
                org.json.JSONArray viewArray = new org.json.JSONArray();
                for (Map.Entry<String, ViewDepth> e : views.entrySet()) {
                		org.json.JSONObject vdJson = e.getValue().toJson();
                    viewArray.put(vdJson);
                }
                j.put("views", viewArray);
            } catch (org.json.JSONException ex) {
                LOGGER.store('e', "failed parse to json", ex);
            }

            return j;
        }

        /**
         * Equality and hashCode use only the name, so two ScreenDepths with the same name but
         * different views are equal.
         */
        @Override
        public boolean equals(Object a) {
            if (this == a) {
                return true;
            }
            if (a == null || ScreenDepth.class != a.getClass()) {
                return false;
            }
            ScreenDepth that = (ScreenDepth) a;
            return TextUtils.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return name == null ? 0 : name.hashCode();
        }


    }
    
		public static class ViewDepth implements JsonSerializable  {

			public final String id;
			/**
			 * Must be set before toJson, which reads its coordinates directly.
			 */
			public ScrollOffset depth;
			/**
			 * Starts at 0; nothing in this class increments it.
			 */
			public int occurrence;

			public ViewDepth(String id) {
				this.id = id;
				occurrence = 0;
			}

			@Override
			public org.json.JSONObject toJson() {
				org.json.JSONObject vdJson = new org.json.JSONObject();
				try {
					vdJson.put("id", id);
					vdJson.put("depthX", depth.posX);
					vdJson.put("depthY", depth.posY);
					vdJson.put("occurrence", occurrence);
				} catch (org.json.JSONException ex) {
					LOGGER.store('e', "failed parse to json", ex);
				}
				return vdJson;
			}

		}
    
    public static class DepthComparator implements Comparator<ScrollOffset> {

        /**
         * Example: a=(5,3), b=(1,3) share y and a has the larger x, giving 1; a=(0,2), b=(9,1)
         * gives 2 because y decides first; any other unequal pair gives -1.
         */
        @Override
        public int compare(ScrollOffset a, ScrollOffset b) {
            // orders by y first, then by x
            if (a.posY > b.posY) {
                return 2;
            }
            if (a.posY == b.posY) {
                if (a.posX > b.posX) {
                    return 1;
                }
                if (a.posX == b.posX) {
                    return 0;
                }
            }
            return -1;
        }
    }
}
