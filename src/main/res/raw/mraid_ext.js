/* MRAID extensions (window.mraid_ext): mraidext:// commands, sent through window.mraidbridge. */
(function () {
  if (window.mraid_ext || !window.mraidbridge) return;
  function send(command, params) { window.mraidbridge.send('mraidext', command, params); }
  window.mraid_ext = {
    start: function () { send('start'); },
    failedToStart: function () { send('failedtostart'); },
    credit: function (payload, signature) { send('credit', {payload: payload, signature: signature}); },
    finish: function () { send('finish'); },
    toast: function (message, durationSeconds) { send('toast', {message: message, duration: durationSeconds}); },
    report: function (type, params) { send('report', {type: type, params: params || {}}); },
    proceed: function () { send('proceed'); }
  };
})();
