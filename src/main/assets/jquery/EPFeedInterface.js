/* The page side of the feed bridge that ##CREATEEPFEED## sets up: epFeed.Get(confid, feedtype, ts,
   limit, callback) asks the app (window.epFeedListener.Get) for the items of a feed older than ts;
   the app answers with epFeed.GetResponse(confid, feedtype, ts, limit, json, ok), and calls
   epFeed.Update() when a new feed has arrived (the page's epFeed.onupdate then runs). */
function EPFeedInterface() {
    var listener = null, callbacks = {};
    this.onupdate = null;
    this.Init = function (l) { listener = l; };
    this.Get = function (confid, feedtype, ts, limit, callback) {
        callbacks[feedtype] = callback;
        listener.Get(confid, feedtype, ts, limit);
    };
    this.GetResponse = function (confid, feedtype, ts, limit, json, ok) {
        var callback = callbacks[feedtype];
        if (callback) callback(ok ? JSON.parse(json).val : []);
    };
    this.Update = function () {
        if (this.onupdate) this.onupdate();
    };
}
