/*
 * Maps resource names to integer ids, with one nested holder per resource kind, so code writes
 * e.g. PlayerResourceIds.string.app_name and passes the int to an Android resource lookup. No
 * class here can be instantiated, and nothing here loads a resource; each entry is only a number.
 * Within a holder every id shares its upper 16 bits (0x7f05 for color, 0x7f07 for drawable, 0x7f12
 * for string), and no two holders share them, so ids of different kinds never coincide.
 */
package com.dranero.soundtrack.player;

/**
 * Ids of the app's bundled resources, grouped by resource type.
 */
public final class PlayerResourceIds {	
	/**
	 * Private so the holder is used only through its nested classes and static fields.
	 */
	private PlayerResourceIds() {
		
	}
	

	
	/**
	 * Color ids, passed to a color lookup to obtain the actual color.
	 */
	public static final class color {
		private color() {
			
		}
		
	    /**
	     * Fields are static but not final, so they are not compile-time constants and cannot serve
	     * as case labels in a switch.
	     */
	    public static int colorPrimary=0x7f050035;
	    
	    public static int colorPrimaryDark=0x7f050036;
	    
	    public static int iconBackground=0x7f050078;
	    
	    public static int splashscreen_background=0x7f050319;
	}
	
	
	
	/**
	 * Drawable ids; all fall between 0x7f070028 and 0x7f07013c and are listed in ascending order.
	 */
	public static final class drawable {
		private drawable() {
			
		}
		
	    public static int __node_modules_pnpm_reactnavigationelements264_reactnativemaskedviewmaskedview032_reactnati_5ca77ebe16685da3b63cb553bdb0751c_node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f070028;
	    
	    public static int __node_modules_pnpm_reactnavigationelements264_reactnativemaskedviewmaskedview032_reactnati_5ca77ebe16685da3b63cb553bdb0751c_node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f070029;
	    
	    public static int __node_modules_pnpm_reactnavigationelements264_reactnativemaskedviewmaskedview032_reactnati_5ca77ebe16685da3b63cb553bdb0751c_node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f07002a;
	    
	    public static int __node_modules_pnpm_reactnavigationelements264_reactnativemaskedviewmaskedview032_reactnati_5ca77ebe16685da3b63cb553bdb0751c_node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f07002b;
	    
	    public static int __node_modules_pnpm_reactnavigationelements264_reactnativemaskedviewmaskedview032_reactnati_5ca77ebe16685da3b63cb553bdb0751c_node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f07002c;
	    
	    public static int app_assets_images_app_iconsplashscreen=0x7f07007d;
	    
	    public static int app_assets_images_apple=0x7f07007e;
	    
	    public static int app_assets_images_create_createpicplaylist=0x7f07007f;
	    
	    public static int app_assets_images_create_createpicspotify=0x7f070080;
	    
	    public static int app_assets_images_create_createpicstation=0x7f070081;
	    
	    public static int app_assets_images_create_createplaylistfromprompt=0x7f070082;
	    
	    public static int app_assets_images_explicit_explicitdemonstration=0x7f070083;
	    
	    public static int app_assets_images_fallbackcover=0x7f070084;
	    
	    public static int app_assets_images_google=0x7f070085;
	    
	    public static int app_assets_images_logo_red_72=0x7f070086;
	    
	    public static int app_assets_images_logo_red_96=0x7f070087;
	    
	    public static int app_assets_images_marvin_marvinsearchplaylists=0x7f070088;
	    
	    public static int app_assets_images_playlist_defaultcover=0x7f070089;
	    
	    public static int app_assets_images_scheduleempty=0x7f07008a;
	    
	    public static int app_assets_images_schedulefromscratch=0x7f07008b;
	    
	    public static int app_assets_images_schedulefromtemplate=0x7f07008c;
	    
	    public static int app_assets_images_scheduleintro_1=0x7f07008d;
	    
	    public static int app_assets_images_scheduleintro_2=0x7f07008e;
	    
	    public static int app_assets_images_scheduleintro_3=0x7f07008f;
	    
	    public static int app_assets_images_schedulesearch=0x7f070090;
	    
	    public static int app_assets_images_signup_artists=0x7f070091;
	    
	    public static int app_assets_images_signup_customize=0x7f070092;
	    
	    public static int app_assets_images_signup_playlists=0x7f070093;
	    
	    public static int app_assets_images_splashalbums15=0x7f070094;
	    
	    public static int ic_launcher_background=0x7f0700d2;
	    
	    public static int notification_icon=0x7f070123;
	    
	    public static int rn_edit_text_material=0x7f070135;
	    
	    public static int splashscreen_logo=0x7f07013c;
	}
	
	/**
	 * Integer-resource ids: the id names a stored int, so the value shown here is a handle, not
	 * the port number itself.
	 */
	public static final class integer {
		private integer() {
			
		}
		
	    public static int react_native_dev_server_port=0x7f0a0044;
	}
	
	/**
	 * Mipmap ids, the resource kind Android uses for launcher icons; the three entries are
	 * consecutive, 0x7f0f0000 to 0x7f0f0002.
	 */
	public static final class mipmap {
		private mipmap () {
			
		}
		
	    public static int ic_launcher=0x7f0f0000;
	    
	    public static int ic_launcher_foreground=0x7f0f0001;
	    
	    public static int ic_launcher_round=0x7f0f0002;
	}
	
	/**
	 * Raw-resource ids, read as uncompiled bytes through an input stream.
	 */
	public static final class raw {
		private raw() {		
		}
		
		public static int keep=0x7f110000;
	}
	
	
	/**
	 * String ids; pass them to a string lookup to get text, since the field values are handles,
	 * not strings.
	 */
	public static final class string {		
		private string() {			
		}
		
	    public static int app_name=0x7f12001e;
	    
	    public static int expo_runtime_version=0x7f120073;
	    
	    public static int expo_splash_screen_resize_mode=0x7f120074;
	    
	    public static int expo_splash_screen_status_bar_translucent=0x7f120075;
	    
	    public static int expo_system_ui_user_interface_style=0x7f120076;
	    
	    /**
	     * Like the port entry, this id names the stored value rather than holding it.
	     */
	    public static int react_native_dev_server_ip=0x7f1200fe;
	}
	
	/**
	 * Style ids, applied as themes by id.
	 */
	public static final class style {		
		private style() {
		}
		
	    public static int AppTheme=0x7f13000d;

	    public static int Theme_App_SplashScreen=0x7f130226;
	}
	
	
	/**
	 * Compiled XML resource ids.
	 */
	public static final class xml {
		private xml() {			
		}
		
	    public static int network_security_config=0x7f150006;
	}

}
