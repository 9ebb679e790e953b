// Stand-in for the app's backend server: Common.action.
package server;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The dev server's URLs, notices (list and page) and the guide images.
 */
class CommonActions {
    private final BackendServer server;
    private final Store store;
    private final Views views;

    CommonActions(BackendServer server) {
        this.server = server;
        this.store = server.store;
        this.views = new Views(server.store);
        server.on("Common", "getDevServer", false, this::getDevServer);
        server.on("Common", "getNoticeList", false, this::getNoticeList);
        server.on("Common", "getNotice", false, this::getNotice);
        server.on("Common", "getGuideList", false, this::getGuideList);
    }

    /** Data{stringValue1: service URL, stringValue2: photo URL, stringValue3: purchase URL}. */
    private Answer getDevServer(Req r) {
        return Answer.ok(Views.data(server.getServiceUrl(), server.getPhotoUrl(), server.getPurchaseUrl(), 0, 0, 0)
                .toString());
    }

    /** The notices of a language ("ko" or "ko_KR") and those for every language, newest first. */
    private List<Model.Notice> notices(String lang) {
        String language = Store.language(lang);
        List<Model.Notice> list = new ArrayList<Model.Notice>();
        for (Model.Notice n : store.notices) {
            if (n.lang == null || language == null || Store.language(n.lang).equals(language)) {
                list.add(0, n);
            }
        }
        return list;
    }

    private Answer getNoticeList(Req r) {
        JsonArray list = new JsonArray();
        for (Model.Notice n : MemberActions.page(notices(r.get("lang")), r.getInt("page", 1))) {
            list.add(views.notice(n));
        }
        return Answer.ok(list.toString());
    }

    /** The notice page (GET Common.action?getNotice=&amp;noticeId=N) the app opens in a WebView. */
    private Answer getNotice(Req r) {
        int noticeId = r.getInt("noticeId", -1);
        for (Model.Notice n : store.notices) {
            if (n.noticeId == noticeId) {
                Answer a = Answer.ok();
                a.html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + Html.escape(n.title)
                        + "</title></head><body><h2>" + Html.escape(n.title) + "</h2><p>" + Html.escape(n.date)
                        + "</p><div>" + Html.escape(n.contents).replace("\n", "<br>") + "</div></body></html>\n";
                return a;
            }
        }
        return Answer.fail("not_found");
    }

    /** extra: the guide images' URLs. */
    private Answer getGuideList(Req r) {
        JsonArray list = new JsonArray();
        for (String name : store.guideImages) {
            list.add(server.getPhotoUrl() + name);
        }
        return Answer.ok(list.toString());
    }
}
