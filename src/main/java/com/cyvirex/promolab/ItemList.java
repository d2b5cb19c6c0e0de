/*
 * Builds the list of promotion entries to show, leaving out any app whose package id is reported
 * as installed by KPCrossUtils.getPkgAppsList. getProducts checks three ids in a fixed order
 * (video compressor, OCR, background changer), and the returned list keeps that order. The list is
 * empty when all three are installed and is never null. Each private getter creates a fresh
 * KPPromoItem whose market link names one of the package constants, so a constant and the link in
 * its getter must change together.
 */
package com.cyvirex.promolab;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
    /**
     * These are public and not final, so other code can change them at run time.
     */
    public static int CROSS_PROMO_FREQ = 20;
    public static int LOCAL_PROMO_COUNT = 2;

    /**
     * getProducts looks these package ids up in the installed-package list, and each one must
     * equal the id inside its getter's market link.
     */
    public static final String OCR = "com.draranor.image_to_text_OCR_scanner";
    public static final String THAI_OCR = "com.draranor.thai_image_to_text_OCR_scanner";
    public static final String INDIAN_OCR = "com.draranor.ocr_all_indian_language";
    public static final String TRANSLATOR = "com.draranor.language_translator_voice_text";
    public static final String VIDEO_COMPRESSOR = "com.video_converter.video_compressor";
    public static final String BACK_CHANGER = "com.draranor.auto_blur_background_changer";
    public static final String VIDEO_NOISE_REDUCER = "com.draranor.video_noise_reducer";

    public static List<KPPromoItem> getProducts(Context context) {
        List<KPPromoItem> productList = new ArrayList<>();
        // getPkgAppsList is called afresh for each of the three checks rather than once per call.
        if (!KPCrossUtils.getPkgAppsList(context, false).contains(VIDEO_COMPRESSOR))
            productList.add(getVideoCompressorInfo());
        if (!KPCrossUtils.getPkgAppsList(context, false).contains(OCR))
            productList.add(getOCRInfo());
        if (!KPCrossUtils.getPkgAppsList(context, false).contains(BACK_CHANGER))
            productList.add(getBackgroundChangerInfo());

        return productList;
    }

//    region OCR
    private static KPPromoItem getOCRInfo() {
        // Only this item passes a fifth argument. It is the drawable resource id written as
        // decimal text by String.valueOf, unlike the plain name string in the fourth argument.
        return new KPPromoItem(
                "OCR Image to Text | image to PDF converter editor",
                null,
                "market://details?id=com.draranor.image_to_text_OCR_scanner",
                "ocr_icon",
                String.valueOf(R.drawable.ocr_promo_banner),
                "474K+ Downloads",
                "Free Multi Language OCR text scanner. Extract text from image, Convert to PDF",
                null,
                null
        );
    }

    private static KPPromoItem getThaiOCRInfo() {
        // The title and description are non-Latin string literals, so the source must be compiled
        // as UTF-8 for them to keep their characters.
        return new KPPromoItem(
                "ไทยจีนมาเลย์ OCR เครื่องสแกน  ~ภาพเป็น PDF แปลง",
                null,
                "market://details?id=com.draranor.thai_image_to_text_OCR_scanner",
                "thai_ocr_icon",
                null,
                "100+ Downloads",
                "สแกนข้อความ OCR ฟรีสแกนหรือดึงข้อความจากภาพ แปลงภาพเป็น PDF, Text",
                null,
                null
        );
    }

    private static KPPromoItem getIndianOCRInfo() {
        return new KPPromoItem(
                "सभी भारतीय भाषा OCR  ~  छवि को टेक्स्ट कन्वर्टर",
                null,
                "market://details?id=com.draranor.ocr_all_indian_language",
                "indian_ocr_icon",
                null,
                "100+ Downloads",
                "हिंदी, बंगला, असामी, मराठी, संस्कृत, तमिल, उर्दू OCR। छवि से टेक्स्ट कन्वर्टर।",
                null,
                null
        );
    }
//    endregion

//    region VIDEO COMPRESSOR
    private static KPPromoItem getVideoCompressorInfo() {
        return new KPPromoItem(
                "Video Compressor - Compact Video(MP4,MKV,AVI,MOV)",
                null,
                "market://details?id=com.video_converter.video_compressor",
                "video_compressor_icon",
                null,
                "50k+ Downloads",
                "Compress any uncompressed video without losing quality.",
                null,
                null
        );
    }
//    endregion

//    region TRANSLATOR
    private static KPPromoItem getTranslatorInfo() {
        return new KPPromoItem(
                "Translate Language Learn | Translator Voice Text",
                null,
                "market://details?id=com.draranor.language_translator_voice_text",
                "translator_icon",
                null,
                "500+ Downloads",
                "Translate All English to Spanish,French,Italian,Chinese,Hindi,Bengali,Arabic",
                null,
                null
        );
    }
//    endregion

//    region BACKGROUND CHANGER
    private static KPPromoItem getBackgroundChangerInfo() {
        return new KPPromoItem(
                "Background Changer, Eraser and DSLR Blur for Photo",
                null,
                "market://details?id=com.draranor.auto_blur_background_changer",
                "background_blur_icon",
                null,
                "5K+ Downloads",
                "Focus camera by blurring image, Remove background and Change background of photo",
                null,
                null
        );
    }
//    endregion

//    region VIDEO NOISE REDUCER
    private static KPPromoItem getVideoNoiseReducerInfo() {
        return new KPPromoItem(
                "Video and Audio Noise Reducer, Recorder and Editor",
                null,
                "market://details?id=com.draranor.video_noise_reducer",
                "video_noise_reducer_icon",
                null,
                "1700+ Downloads",
                "Remove background Noises from Video and Audio. Record and Cut Noiseless Audio.",
                null,
                null
        );
    }
//    endregion
}
