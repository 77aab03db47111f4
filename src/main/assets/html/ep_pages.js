/* Shared by the bundled pages. Pages send actions to the app as a dict with a "urn" key:
   EPWebView's WebChromeClient receives it in onJsPrompt (message "epsubmit", default value = the
   dict as JSON) and hands it to the page's web-action handler (ActionSubmitDict). */
function EPSubmit(dict) {
    window.prompt('epsubmit', JSON.stringify(dict));
    return false;
}
function EPAction(name, dict) {
    dict = dict || {};
    dict.urn = 'urn:norbera:all:webview:action:' + name;
    return EPSubmit(dict);
}
function EPBusy(busy) {
    $('.activity_indicator').css('display', busy ? 'block' : 'none');
    $('.content_area').css('display', busy ? 'none' : 'block');
}
function EPVal(id) {
    return $.trim($('#' + id).val());
}
