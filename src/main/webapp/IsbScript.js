/* Script of the ISB pages: each page calls init() when it has loaded. */
function init() {
    window.focus();
}
