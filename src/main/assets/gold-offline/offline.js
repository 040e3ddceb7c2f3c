// Back online (the app dispatches lornenia:offline-reconnect): open the online launcher of this dispatcher.
(function () {
  var query = new URLSearchParams(location.search);
  var launcher = '/?' + (query.get('lm_lornenia_control') === '1' ? 'lm_lornenia_control=1' : 'lm_daily_hub=1')
    + '&dispatcher=' + encodeURIComponent(query.get('dispatcher') || '');
  window.addEventListener('lornenia:offline-reconnect', function () { location.href = launcher; });
})();
