/*
 * Holds creature data as parallel arrays, where one index means the same creature in every array:
 * 0 is the turtle, 1 the moray and 2 the crab. Callers must keep indices within the three entries.
 */
package com.lorrotor.lagoon;

final class LagoonCreature {
    private LagoonCreature() {}

    static final String[] NAMES = {"Зелёная морская черепаха", "Гигантская мурена", "Красный рифовый краб"};
    static final String[] ENGLISH = {"Green sea turtle", "Giant moray", "Sally lightfoot crab"};
    static final String[] LATIN = {"Chelonia mydas", "Gymnothorax javanicus", "Grapsus grapsus"};
    static final String[] FACTS = {
            "Зелёная морская черепаха может проплывать огромные расстояния между местами кормления и родным пляжем. Взрослые черепахи питаются главным образом морской травой и помогают подводным лугам оставаться здоровыми.",
            "Гигантская мурена прячется в расщелинах рифа. Она открывает и закрывает рот не для угрозы, а чтобы прокачивать воду через жабры и дышать.",
            "Красный рифовый краб очень ловко держится на мокрых камнях. Его плоское тело и сильные ноги помогают выдерживать прибой, а яркая окраска становится заметнее с возрастом."
    };
}
