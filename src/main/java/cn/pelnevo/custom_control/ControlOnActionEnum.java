package cn.pelnevo.custom_control;

/**
 * Kinds of action a custom control can report to its host.
 */
public enum  ControlOnActionEnum {

        /**
         * back to my bookshelf
         */
        BACK_TO_MYBOOKSHLF,
        /**
         *刷新
         */
        REFRESH,
        /**
         * change fragment
         */
        CHANGE_FRAGMENT,
        /**
         * show search
         */
        SHOW_SEARCH,
        /**
         * open search page
         */
        OPEN_SEARCH,
        /**
         * close search page
         */
        CLOSE_SEARCH

}
