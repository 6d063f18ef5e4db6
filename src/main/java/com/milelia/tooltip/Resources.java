/*
 * Holds integer resource identifiers as compile-time constants, grouped into three nested classes
 * by kind: drawables, view ids and layouts. Nothing here runs; callers read a field by name, such
 * as Resources.IdRes.llContent. Each field is a static final int set from a literal, so javac
 * copies the value straight into every class that reads it. A changed value therefore reaches
 * callers only after they are recompiled, and a stale caller keeps the old number with no error.
 */
package com.milelia.tooltip;

/**
 * Asks tools to suppress every kind of warning for this class and its nested classes, which covers
 * all the constants below.
 */
@SuppressWarnings("all")
public final class Resources {

	/**
	 * Drawable values ascend as listed, from 2131165193 to 2131165566, with gaps between many
	 * neighbours. No value repeats, and the whole span lies below the IdRes range, so a drawable
	 * value never equals an id or layout value in this file.
	 */
	public static final class DrawableRes {
		public static final int abc_btn_check_material = 2131165193;
		public static final int abc_btn_check_to_on_mtrl_000 = 2131165194;
		public static final int abc_btn_check_to_on_mtrl_015 = 2131165195;
		public static final int abc_btn_radio_material = 2131165198;
		public static final int abc_btn_radio_to_on_mtrl_000 = 2131165199;
		public static final int abc_btn_radio_to_on_mtrl_015 = 2131165200;
		public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165201;
		public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165202;
		public static final int abc_cab_background_internal_bg = 2131165203;
		public static final int abc_cab_background_top_material = 2131165204;
		public static final int abc_cab_background_top_mtrl_alpha = 2131165205;
		public static final int abc_edit_text_material = 2131165208;
		public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165212;
		public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165214;
		public static final int abc_ic_menu_cut_mtrl_alpha = 2131165215;
		public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165217;
		public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165218;
		public static final int abc_ic_menu_share_mtrl_alpha = 2131165219;
		public static final int abc_item_background_holo_dark = 2131165228;
		public static final int abc_item_background_holo_light = 2131165229;
		public static final int abc_list_divider_mtrl_alpha = 2131165231;
		public static final int abc_list_focused_holo = 2131165232;
		public static final int abc_list_longpressed_holo = 2131165233;
		public static final int abc_list_pressed_holo_dark = 2131165234;
		public static final int abc_list_pressed_holo_light = 2131165235;
		public static final int abc_list_selector_background_transition_holo_dark = 2131165236;
		public static final int abc_list_selector_background_transition_holo_light = 2131165237;
		public static final int abc_list_selector_disabled_holo_dark = 2131165238;
		public static final int abc_list_selector_disabled_holo_light = 2131165239;
		public static final int abc_list_selector_holo_dark = 2131165240;
		public static final int abc_list_selector_holo_light = 2131165241;
		public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165242;
		public static final int abc_popup_background_mtrl_mult = 2131165243;
		public static final int abc_spinner_mtrl_am_alpha = 2131165255;
		public static final int abc_switch_thumb_material = 2131165257;
		public static final int abc_switch_track_mtrl_alpha = 2131165258;
		public static final int abc_tab_indicator_material = 2131165259;
		public static final int abc_tab_indicator_mtrl_alpha = 2131165260;
		public static final int abc_textfield_activated_mtrl_alpha = 2131165268;
		public static final int abc_textfield_default_mtrl_alpha = 2131165269;
		public static final int abc_textfield_search_activated_mtrl_alpha = 2131165270;
		public static final int abc_textfield_search_default_mtrl_alpha = 2131165271;
		public static final int abc_textfield_search_material = 2131165272;
		/**
		 * These five fields break the shared prefix of the entries above and sit well after them
		 * in value, starting at 2131165551.
		 */
		public static final int round_corner_bg = 2131165551;
		/**
		 * The four triangle values are consecutive, 2131165563 to 2131165566, in the order bottom,
		 * left, right, top. Adding one to triangle_bottom gives triangle_left, but nothing in this
		 * file depends on that order.
		 */
		public static final int triangle_bottom = 2131165563;
		public static final int triangle_left = 2131165564;
		public static final int triangle_right = 2131165565;
		public static final int triangle_top = 2131165566;
	}

	/**
	 * View id values ascend from 2131230728 to 2131231301, again with gaps. Several fields here,
	 * such as always, never, end and none, share names with fields in nothing else in this file,
	 * yet each one is only a number in the id group.
	 */
	public static final class IdRes {
		public static final int action_bar = 2131230728;
		public static final int action_bar_activity_content = 2131230729;
		public static final int action_bar_container = 2131230730;
		public static final int action_bar_root = 2131230731;
		public static final int action_bar_spinner = 2131230732;
		public static final int action_bar_subtitle = 2131230733;
		public static final int action_bar_title = 2131230734;
		public static final int action_context_bar = 2131230736;
		public static final int action_menu_divider = 2131230739;
		public static final int action_menu_presenter = 2131230740;
		public static final int action_mode_bar = 2131230741;
		public static final int action_mode_bar_stub = 2131230742;
		public static final int action_mode_close_button = 2131230743;
		public static final int activity_chooser_view_content = 2131230746;
		public static final int always = 2131230751;
		public static final int beginning = 2131230777;
		public static final int checkbox = 2131230815;
		public static final int collapseActionView = 2131230820;
		public static final int decor_content_parent = 2131230829;
		public static final int default_activity_button = 2131230830;
		public static final int disableHome = 2131230838;
		public static final int edit_query = 2131230840;
		public static final int end = 2131230841;
		public static final int expand_activities_button = 2131230851;
		public static final int expanded_menu = 2131230852;
		public static final int home = 2131230892;
		public static final int homeAsUp = 2131230893;
		public static final int icon = 2131230894;
		public static final int ifRoom = 2131230896;
		public static final int image = 2131230897;
		/**
		 * Mixed naming styles sit side by side in this group: camelCase names like ivTriangle and
		 * llContent next to underscore names like list_item. Only the field name is used in Java,
		 * so either style reads the same way.
		 */
		public static final int ivTriangle = 2131230935;
		public static final int listMode = 2131230954;
		public static final int list_item = 2131230955;
		public static final int llContent = 2131230971;
		public static final int middle = 2131231041;
		public static final int never = 2131231049;
		public static final int none = 2131231050;
		public static final int normal = 2131231051;
		public static final int progress_circular = 2131231076;
		public static final int progress_horizontal = 2131231077;
		public static final int radio = 2131231079;
		public static final int rlOutsideBackground = 2131231104;
		public static final int rlParentForAnimate = 2131231105;
		public static final int search_badge = 2131231144;
		public static final int search_bar = 2131231145;
		public static final int search_button = 2131231146;
		public static final int search_close_btn = 2131231147;
		public static final int search_edit_frame = 2131231148;
		public static final int search_go_btn = 2131231149;
		public static final int search_mag_icon = 2131231150;
		public static final int search_plate = 2131231151;
		public static final int search_src_text = 2131231152;
		public static final int search_voice_btn = 2131231153;
		public static final int shape_id = 2131231159;
		public static final int shortcut = 2131231160;
		public static final int showCustom = 2131231161;
		public static final int showHome = 2131231162;
		public static final int showTitle = 2131231163;
		public static final int split_action_bar = 2131231177;
		public static final int submit_area = 2131231190;
		public static final int tabMode = 2131231193;
		public static final int title = 2131231218;
		public static final int up = 2131231290;
		public static final int useLogo = 2131231291;
		public static final int withText = 2131231299;
		public static final int wrap_content = 2131231301;
	}

	/**
	 * Layout values ascend from 2131427328 to 2131427523 and lie above both other groups' ranges,
	 * keeping all three sets of values apart.
	 */
	public static final class LayoutRes {
		public static final int abc_action_bar_title_item = 2131427328;
		public static final int abc_action_bar_up_container = 2131427329;
		public static final int abc_action_menu_item_layout = 2131427330;
		public static final int abc_action_menu_layout = 2131427331;
		public static final int abc_action_mode_bar = 2131427332;
		public static final int abc_action_mode_close_item_material = 2131427333;
		public static final int abc_activity_chooser_view = 2131427334;
		public static final int abc_activity_chooser_view_list_item = 2131427335;
		public static final int abc_expanded_menu_layout = 2131427341;
		public static final int abc_list_menu_item_checkbox = 2131427342;
		public static final int abc_list_menu_item_icon = 2131427343;
		public static final int abc_list_menu_item_layout = 2131427344;
		public static final int abc_list_menu_item_radio = 2131427345;
		public static final int abc_popup_menu_item_layout = 2131427347;
		public static final int abc_screen_content_include = 2131427348;
		public static final int abc_screen_simple = 2131427349;
		public static final int abc_screen_simple_overlay_action_mode = 2131427350;
		public static final int abc_screen_toolbar = 2131427351;
		public static final int abc_search_dropdown_item_icons_2line = 2131427352;
		public static final int abc_search_view = 2131427353;
		/**
		 * layout_dialog and the entry below it are the only fields in this group without the
		 * shared prefix, and they sit far above the rest in value.
		 */
		public static final int layout_dialog = 2131427472;
		public static final int support_simple_spinner_dropdown_item = 2131427523;
	}
}
