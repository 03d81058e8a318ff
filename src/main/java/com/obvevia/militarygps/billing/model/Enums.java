package com.obvevia.militarygps.billing.model;

public class Enums {

    /** Messages between the splash screen, its billing adapter and the billing screen. */
    public enum AppTaskName {
        CheckPurchases,
        CheckPurchasesDone,
        SubscrToPro,
        DoProAccountPurchase,
        AccountPurchased,
        GetAppDetails
    }
}
