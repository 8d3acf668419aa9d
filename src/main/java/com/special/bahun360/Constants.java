/*
 * Product ids that CreateGamePayInfo assigns by pay type, PAY_TYPE_1 through PAY_TYPE_6 for types
 * 0 to 5.
 */
package com.special.bahun360;

public interface Constants {

    String PAY_TYPE_1 = "600201";
    String PAY_TYPE_2 = "600202";
    String PAY_TYPE_3 = "600203";
    String PAY_TYPE_4 = "600204";
    String PAY_TYPE_5 = "600205";
    String PAY_TYPE_6 = "600206";
    String PAY_TYPE_7 = "600207";
}
