package com.obvevia.militarygps.model;

public class Enums {

    /** Messages between the home screen and its billing adapter. */
    public enum AppTaskName {
        CheckPurchases,
        CheckPurchasesDone,
        SubscrToPro,
        DoProAccountPurchase
    }
}
