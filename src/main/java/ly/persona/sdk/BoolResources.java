/*
 * Holds five named int constants and no behavior, so other code can refer to these fixed values by
 * name.
 */
package ly.persona.sdk;

public final class BoolResources {
	public static final int abc_action_bar_embed_tabs = 2131034112;
	public static final int abc_allow_stacked_button_bar = 2131034113;
	public static final int abc_config_actionMenuItemAllCaps = 2131034114;
	public static final int cpv_default_anim_autostart = 2131034115;
	public static final int cpv_default_is_indeterminate = 2131034116;
}
