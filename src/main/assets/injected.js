if (window.JSInterface && window.JSInterface.hideFakeLoader) { window.JSInterface.hideFakeLoader('WEBVIEW_INTERNAL_ID'); }
