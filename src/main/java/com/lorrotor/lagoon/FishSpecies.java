/*
 * Holds a fixed table of twelve fish species, each with three names, a fact in Russian and two
 * packed colours. chroma rates how saturated a colour is as the spread between its largest and
 * smallest RGB channel.
 */
package com.lorrotor.lagoon;

final class FishSpecies {
    /**
     * Russian and English common names, the Latin binomial, and a short fact in Russian.
     */
    final String russian, english, latin, fact;
    /**
     * Colours packed as 0xAARRGGBB ints; every entry in ALL uses full alpha, 0xFF.
     */
    final int body, accent;

    FishSpecies(String russian, String english, String latin, String fact, int body, int accent) {
        this.russian = russian; this.english = english; this.latin = latin; this.fact = fact;
        this.body = body; this.accent = accent;
    }

    /**
     * Entries have no id field, so a species is identified by its array position, 0 to 11;
     * reordering the array changes which index refers to which species.
     */
    static final FishSpecies[] ALL = {
        new FishSpecies("Рыба-клоун", "Clown anemonefish", "Amphiprion ocellaris",
            "Живёт рядом с актиниями. Их щупальца защищают рыбку, а рыбка помогает очищать актинию.", 0xFFFF7B22, 0xFFFFFFFF),
        new FishSpecies("Голубой хирург", "Palette surgeonfish", "Paracanthurus hepatus",
            "Получил название из-за острых шипов у хвоста. Питается главным образом водорослями.", 0xFF1976D2, 0xFFFFE135),
        new FishSpecies("Жёлтая зебрасома", "Yellow tang", "Zebrasoma flavescens",
            "Днём эта рыба ярко-жёлтая, а ночью её окраска становится бледнее.", 0xFFFFDF35, 0xFFFFF7A8),
        new FishSpecies("Мавританский идол", "Moorish idol", "Zanclus cornutus",
            "Его легко узнать по длинному спинному лучу и чёрно-бело-жёлтым полосам.", 0xFFFFD928, 0xFF102A5C),
        new FishSpecies("Императорский ангел", "Emperor angelfish", "Pomacanthus imperator",
            "Молодые и взрослые рыбы окрашены настолько по-разному, что когда-то их считали разными видами.", 0xFF2764D8, 0xFFFFD43B),
        new FishSpecies("Нитепёрая рыба-бабочка", "Threadfin butterflyfish", "Chaetodon auriga",
            "Тёмная отметина возле хвоста похожа на глаз и может сбивать хищника с толку.", 0xFFFFCF43, 0xFF234D77),
        new FishSpecies("Рыба-попугай", "Parrotfish", "Scarus ghobban",
            "Клювовидные зубы помогают соскребать водоросли с кораллов. Измельчённые частицы становятся коралловым песком.", 0xFF21C7A8, 0xFFFF7BBD),
        new FishSpecies("Губан-чистильщик", "Bluestreak cleaner wrasse", "Labroides dimidiatus",
            "На рифовых «станциях очистки» он снимает паразитов с кожи и жабр других рыб.", 0xFF155DE9, 0xFF25F2FF),
        new FishSpecies("Крылатка-зебра", "Red lionfish", "Pterois volitans",
            "Её красивые длинные лучи плавников ядовиты, поэтому в природе к крылатке нельзя прикасаться.", 0xFF984C35, 0xFFF7DFB3),
        new FishSpecies("Бангайский кардинал", "Banggai cardinalfish", "Pterapogon kauderni",
            "Самец вынашивает икринки во рту и некоторое время не питается.", 0xFFCED8D6, 0xFF14232C),
        new FishSpecies("Рифовая манта", "Reef manta ray", "Mobula alfredi",
            "Манта фильтрует из воды планктон. Несмотря на огромные размеры, она питается крошечными организмами.", 0xFF254853, 0xFFD9E7DF),
        new FishSpecies("Пикассо спинорог", "Picasso triggerfish", "Rhinecanthus aculeatus",
            "Первый спинной шип может фиксироваться вертикально и помогает рыбе удерживаться в расщелине.", 0xFFFFB52E, 0xFF235FBD)
    };

    /**
     * Alpha is ignored, and the & 255 masks drop the sign bits that >> copies down from an opaque,
     * negative ARGB int. For example, 0xFFFF7B22 has r 255, g 123 and b 34, giving 255 - 34 = 221,
     * while white gives 0; the result is always between 0 and 255.
     */
    static int chroma(int c) {
        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
    }
}
