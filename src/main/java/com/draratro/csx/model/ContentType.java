/*
 * Maps content categories to integer codes through getValue, and is the typeClass for
 * Content.getTypeId. The codes are not contiguous: 7, 41 and 1012 are absent, and separate blocks
 * start at 1001 and 9000. Because of these gaps, ordinal() and name() must not stand in for the
 * code.
 */
package com.draratro.csx.model;

public enum ContentType implements CodeValue {

    PRIVATE_FOR_APPLICATION(0),

    APPLICATION(1),

    AD(2),

    MUSIC(3),

    MOVIE(4),

    WEB_SITE(5),

    ERROR(6),

    /**
     * Code 7 is skipped, so from here ordinal and code differ: this constant's ordinal is 7 but
     * its code is 8.
     */
    CSX_WINDOW(8),

    NONE(9),

    BYTE_STREAMDATA_AMAZONS3(10),

    QRIOCITY_VIDEO(11),

    SEARCHFRONT_SEARCH_INFO(12),

    PHOTO(13),

    CONTAINER(14),

    EXIF_PRINT(15),

    FACIAL_RECOGNITION_RESULT_SUMMARY(16),

    API(17),

    CHANNEL(18),

    PROGRAM(19),

    INPUT(20),

    CAST(21),

    KEYWORD(22),

    GRACENOTE_MUSIC(23),

    GRACENOTE_MOVIE(24),

    CHANNEL_MAPPING_INFO(25),

    FACIAL_RECOGNITION_RESULT(26),

    SPOT(27),

    RSS(28),

    FEED(29),

    MESSAGE(30),

    PACKAGE(31),

    FEATURED(32),

    CATEGORY(33),

    SNS(34),

    RANKING(35),

    YML(36),

    STORAGE(37),

    API_INFO(38),

    VIDEO(39),

    RECORDED_PROGRAM(40),

    METAFRONT_CONTENT(42),

    TV_PROGRAM(1001),

    DEVICE(1002),

    SCREEN(1003),

    SETTING(1004),

    RUNNING(1005),

    WORKOUT(1006),

    ERROR_INFO(1007),

    REPORT_INFO(1008),

    EVENT(1009),

    CHAPTER(1010),

    WEB_PAGE(1011),

    AXEL_SPRINGER_CONTENT(1013),

    MEDIA_CONTENT(1014),

    PROGRAM_CDN(9000),

    MUSIC_CDN(9001),

    VOICE_AGENT_CDN(9002), ;

    private Integer id;

    private ContentType(Integer id) {
        this.id = id;
    }

    /**
     * The boxed id is the value to send; for example, PHOTO returns 13.
     */
    @Override
    public Integer getValue() {
        return this.id;
    }

}
