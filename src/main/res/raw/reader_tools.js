// Reader toolbar helpers: page zoom, revealing clipped content and a compact page header.
window.__classroomReaderTools = window.__classroomReaderTools || (function () {
  function style(id) {
    var node = document.getElementById(id);
    if (!node) {
      node = document.createElement('style');
      node.id = id;
      (document.head || document.documentElement).appendChild(node);
    }
    return node;
  }
  return {
    setZoom: function (factor) {
      document.documentElement.style.zoom = factor === 1 ? '' : String(factor);
    },
    setReveal: function (on) {
      style('__classroom-reveal').textContent = on
        ? 'html,body,body *{overflow:visible!important;max-height:none!important;}html,body{height:auto!important;}'
        : '';
    },
    setCompact: function (on) {
      style('__classroom-compact').textContent = on
        ? 'header,body>nav{position:static!important;max-height:3em!important;overflow:hidden!important;}'
        : '';
    }
  };
})();
