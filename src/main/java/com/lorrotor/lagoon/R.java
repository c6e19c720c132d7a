package com.lorrotor.lagoon;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}
        public static int surface_sea_v1 = 2130903062;
        public static int underwater_ambient_v2 = 2130903063;
        public static int underwater_ambient_v3 = 2130903064;
        public static int underwater_relax_v1 = 2130903065;
        public static int bubbles = 2130903040;
        public static int intro_voice = 2130903058;
        public static int exit_voice = 2130903044;
        public static int water_loop = 2130903066;
        public static int fish_voice_00 = 2130903046;
        public static int fish_voice_01 = 2130903047;
        public static int fish_voice_02 = 2130903048;
        public static int fish_voice_03 = 2130903049;
        public static int fish_voice_04 = 2130903050;
        public static int fish_voice_05 = 2130903051;
        public static int fish_voice_06 = 2130903052;
        public static int fish_voice_07 = 2130903053;
        public static int fish_voice_08 = 2130903054;
        public static int fish_voice_09 = 2130903055;
        public static int fish_voice_10 = 2130903056;
        public static int fish_voice_11 = 2130903057;
        public static int fish_touch_v2 = 2130903045;
        public static int shark_voice_00 = 2130903059;
        public static int shark_voice_01 = 2130903060;
        public static int shark_voice_02 = 2130903061;
        public static int creature_voice_00 = 2130903041;
        public static int creature_voice_01 = 2130903042;
        public static int creature_voice_02 = 2130903043;
    }

    public static final class drawable {
        private drawable() {}
        public static int lagoon_icon = 2130771986;
        public static int concept_splash = 2130771968;
        public static int concept_splash_v2 = 2130771969;
        public static int fishing_rod_hands_v2 = 2130771984;
        public static int fishing_surface_v1 = 2130771985;
        public static int fishing_raft_overlay_v1 = 2130771983;
        public static int fishing_raft_deck_v2 = 2130771982;
        public static int reef_panorama_v3 = 2130771992;
        public static int reef_bay_v1 = 2130771990;
        public static int reef_caves_v1 = 2130771991;
        public static int miroslav_portrait = 2130771988;
        public static int miroslav_swimmer_v3 = 2130771989;
        public static int miroslav_license_portrait = 2130771987;
        public static int species_photo_00 = 2130771996;
        public static int species_photo_01 = 2130771997;
        public static int species_photo_02 = 2130771998;
        public static int species_photo_03 = 2130771999;
        public static int species_photo_04 = 2130772000;
        public static int species_photo_05 = 2130772001;
        public static int species_photo_06 = 2130772002;
        public static int species_photo_07 = 2130772003;
        public static int species_photo_08 = 2130772004;
        public static int species_photo_09 = 2130772005;
        public static int species_photo_10 = 2130772006;
        public static int species_photo_11 = 2130772007;
        public static int species_photo_12 = 2130772008;
        public static int species_photo_13 = 2130772009;
        public static int species_photo_14 = 2130772010;
        public static int species_photo_15 = 2130772011;
        public static int species_photo_16 = 2130772012;
        public static int species_photo_17 = 2130772013;
        public static int fish_photo_00 = 2130771970;
        public static int fish_photo_01 = 2130771971;
        public static int fish_photo_02 = 2130771972;
        public static int fish_photo_03 = 2130771973;
        public static int fish_photo_04 = 2130771974;
        public static int fish_photo_05 = 2130771975;
        public static int fish_photo_06 = 2130771976;
        public static int fish_photo_07 = 2130771977;
        public static int fish_photo_08 = 2130771978;
        public static int fish_photo_09 = 2130771979;
        public static int fish_photo_10 = 2130771980;
        public static int fish_photo_11 = 2130771981;
        public static int shark_card_00 = 2130771993;
        public static int shark_card_01 = 2130771994;
        public static int shark_card_02 = 2130771995;
        public static int splash_cycle_01 = 2130772014;
        public static int splash_cycle_02 = 2130772015;
        public static int splash_cycle_03 = 2130772016;
        public static int splash_release = 2130772017;
    }

    public static final class font {
        private font() {}
        public static int lagoon_regular = 2130837505;
        public static int lagoon_bold = 2130837504;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2130968576;
    }
}
