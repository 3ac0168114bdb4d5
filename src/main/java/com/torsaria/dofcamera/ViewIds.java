/*
 * Names 98 int constants in one final class. Each value is viewId000's value plus the number in
 * the constant's name, so together they fill 2131165184 through 2131165281 with no gaps and no
 * repeats. The lines are not in numeric order, and that order has no effect on the values.
 */
package com.torsaria.dofcamera;

/**
 * These are public static final int fields with constant initializers, so they are compile-time
 * constants that Java copies into each class that reads them. After changing a value, every user
 * must be recompiled to see it.
 */
public final class ViewIds
{
    /**
     * Example of the rule: viewId015 is 2131165184 + 15 = 2131165199.
     */
    public static final int viewId015 = 2131165199;
    public static final int viewId007 = 2131165191;
    public static final int viewId008 = 2131165192;
    public static final int viewId006 = 2131165190;
    public static final int viewId009 = 2131165193;
    /**
     * The lowest suffixes are scattered through the list; viewId001 here is 2131165185, one above
     * viewId000.
     */
    public static final int viewId001 = 2131165185;
    public static final int viewId044 = 2131165228;
    public static final int viewId018 = 2131165202;
    public static final int viewId020 = 2131165204;
    public static final int viewId025 = 2131165209;
    public static final int viewId026 = 2131165210;
    public static final int viewId022 = 2131165206;
    public static final int viewId023 = 2131165207;
    public static final int viewId027 = 2131165211;
    public static final int viewId028 = 2131165212;
    public static final int viewId002 = 2131165186;
    /**
     * viewId040 = 2131165224 and viewId032 = 2131165216 differ by 8, the same as their suffixes.
     */
    public static final int viewId040 = 2131165224;
    public static final int viewId032 = 2131165216;
    public static final int viewId029 = 2131165213;
    public static final int viewId030 = 2131165214;
    public static final int viewId031 = 2131165215;
    public static final int viewId003 = 2131165187;
    public static final int viewId011 = 2131165195;
    public static final int viewId005 = 2131165189;
    public static final int viewId041 = 2131165225;
    public static final int viewId043 = 2131165227;
    public static final int viewId053 = 2131165237;
    /**
     * viewId086 is 2131165184 + 86 = 2131165270, even though it is declared before viewId052.
     */
    public static final int viewId086 = 2131165270;
    public static final int viewId080 = 2131165264;
    public static final int viewId052 = 2131165236;
    public static final int viewId079 = 2131165263;
    public static final int viewId047 = 2131165231;
    /**
     * viewId000 holds the base of the sequence, 2131165184, from which every other value in the
     * class is offset.
     */
    public static final int viewId000 = 2131165184;
    public static final int viewId010 = 2131165194;
    public static final int viewId033 = 2131165217;
    public static final int viewId034 = 2131165218;
    public static final int viewId037 = 2131165221;
    public static final int viewId017 = 2131165201;
    public static final int viewId019 = 2131165203;
    public static final int viewId035 = 2131165219;
    public static final int viewId021 = 2131165205;
    public static final int viewId036 = 2131165220;
    public static final int viewId038 = 2131165222;
    public static final int viewId039 = 2131165223;
    /**
     * viewId096, viewId095 and viewId097 are declared out of order but still map to 2131165280,
     * 2131165279 and 2131165281.
     */
    public static final int viewId096 = 2131165280;
    public static final int viewId095 = 2131165279;
    /**
     * viewId097 holds the largest value, 2131165281, which is the base plus 97 and marks the top
     * of the range.
     */
    public static final int viewId097 = 2131165281;
    public static final int viewId042 = 2131165226;
    public static final int viewId051 = 2131165235;
    public static final int viewId054 = 2131165238;
    public static final int viewId048 = 2131165232;
    public static final int viewId076 = 2131165260;
    public static final int viewId056 = 2131165240;
    public static final int viewId065 = 2131165249;
    public static final int viewId081 = 2131165265;
    public static final int viewId082 = 2131165266;
    public static final int viewId063 = 2131165247;
    public static final int viewId059 = 2131165243;
    public static final int viewId072 = 2131165256;
    public static final int viewId068 = 2131165252;
    public static final int viewId075 = 2131165259;
    public static final int viewId074 = 2131165258;
    public static final int viewId093 = 2131165277;
    public static final int viewId089 = 2131165273;
    public static final int viewId085 = 2131165269;
    public static final int viewId046 = 2131165230;
    public static final int viewId055 = 2131165239;
    public static final int viewId064 = 2131165248;
    public static final int viewId060 = 2131165244;
    public static final int viewId073 = 2131165257;
    public static final int viewId069 = 2131165253;
    public static final int viewId094 = 2131165278;
    public static final int viewId090 = 2131165274;
    public static final int viewId050 = 2131165234;
    public static final int viewId058 = 2131165242;
    public static final int viewId062 = 2131165246;
    public static final int viewId067 = 2131165251;
    public static final int viewId071 = 2131165255;
    public static final int viewId078 = 2131165262;
    public static final int viewId092 = 2131165276;
    public static final int viewId088 = 2131165272;
    /**
     * viewId004 is declared near the end yet keeps its offset: 2131165184 + 4 = 2131165188.
     */
    public static final int viewId004 = 2131165188;
    public static final int viewId084 = 2131165268;
    public static final int viewId045 = 2131165229;
    public static final int viewId049 = 2131165233;
    public static final int viewId057 = 2131165241;
    public static final int viewId061 = 2131165245;
    public static final int viewId070 = 2131165254;
    public static final int viewId066 = 2131165250;
    public static final int viewId077 = 2131165261;
    public static final int viewId091 = 2131165275;
    public static final int viewId087 = 2131165271;
    public static final int viewId083 = 2131165267;
    /**
     * viewId016, viewId024 and viewId012 to viewId014 close the list; each still follows base plus
     * suffix, e.g. viewId024 = 2131165208.
     */
    public static final int viewId016 = 2131165200;
    public static final int viewId024 = 2131165208;
    public static final int viewId012 = 2131165196;
    public static final int viewId013 = 2131165197;
    public static final int viewId014 = 2131165198;
}
