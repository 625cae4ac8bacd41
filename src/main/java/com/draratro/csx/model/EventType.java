/*
 * Maps event kinds to integer codes through getValue; LaunchAction reports LAUNCH (43) and
 * ReportAction reports REPORT (1009). The codes skip 3 and 1001, and they jump from 51 to 1002 and
 * from 1018 to 9000. Some names also appear in ContentType with other codes, such as ERROR (9
 * here, 6 there) and API (36 here, 17 there), so codes from the two enums must not be mixed.
 */
package com.draratro.csx.model;

public enum EventType implements CodeValue {

    PRIVATE_FOR_APPLICATION(0),

    REGISTER(1),

    VIEW(2),

    /**
     * Code 3 is skipped, so this constant's ordinal is 3 while its code is 4.
     */
    INTERESTED_IN(4),

    START(5),

    END(6),

    SUSPEND(7),

    RESUME(8),

    ERROR(9),

    REMOVE(10),

    SHARE(11),

    GENERAL_REPORT_EVENT(12),

    VIEW_CONTINUING(13),

    CSX_WINDOWS_ELECTED(14),

    CSX_CONTENT_LINKAGE(15),

    API_CALL(16),

    SEARCH(17),

    LOGIN(18),

    MIGRATION(19),

    UPLOAD(20),

    COMPOSE(21),

    ANALYZE(22),

    TUNE(23),

    SELECT(24),

    LINK(25),

    RECORD(26),

    MAP(27),

    COUNT(28),

    UTTERANCE(29),

    WATCH(30),

    UNREGISTER(31),

    SUBSCRIBE(32),

    POST(33),

    LIKE(34),

    COMMENT(35),

    API(36),

    JUMP(37),

    SIGNUP(38),

    ASSOCIATE(39),

    WATCH2(40),

    PLAY(41),

    ADD(42),

    LAUNCH(43),

    RATING(44),

    LIST(45),

    CHOOSE(46),

    PLAYOUT(47),

    EXIT(48),

    TALK_CHAT(49),

    DEVICE_REGISTRATION(50),

    TRANSFER(51),

    /**
     * There is no code 1001, so this block starts at 1002 right after TRANSFER's 51.
     */
    CONTROL(1002),

    CONNECT(1003),

    PLAY_SPORT(1004),

    VIEW_SCREEN(1005),

    CONFIGURE(1006),

    OCCUR(1007),

    POWER_ON(1008),

    REPORT(1009),

    POWER_OFF(1010),

    TERMINATE(1011),

    RETRIEVE(1012),

    CLICK(1013),

    NOTIFY(1014),

    LAUNCH_OTHER_APPLICATION(1015),

    STOP(1016),

    CHOOSE_FROM_CSS(1017),

    PLAY_CONTENT(1018),

    RESUME_CDN(9000),

    CONTROL_DEVICE_CDN(9001), ;

    private Integer id;

    private EventType(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getValue() {
        return this.id;
    }
}
