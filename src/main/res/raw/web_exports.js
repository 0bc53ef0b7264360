// Hands a page's blob: and data: downloads to the app: a blob is read as a data: URL, and the
// download name travels as its "name" parameter, so the WebView's download listener can save it.
(function () {
  if (window.__classroomExports) return;
  window.__classroomExports = true;
  function hand(dataUrl, name) {
    var comma = dataUrl.indexOf(',');
    var link = document.createElement('a');
    link.href = dataUrl.slice(0, comma).replace(/^data:([^;,]*)/, '$&;name=' + encodeURIComponent(name || '')) + dataUrl.slice(comma);
    link.download = name || '';
    link.__classroomHanded = true;
    document.body.appendChild(link);
    link.click();
    link.remove();
  }
  document.addEventListener('click', function (event) {
    var link = event.target && event.target.closest ? event.target.closest('a[href]') : null;
    if (!link || link.__classroomHanded) return;
    var href = link.href;
    if (href.indexOf('blob:') !== 0 && !(href.indexOf('data:') === 0 && link.hasAttribute('download'))) return;
    event.preventDefault();
    var name = link.getAttribute('download');
    if (href.indexOf('data:') === 0) { hand(href, name); return; }
    fetch(href).then(function (response) { return response.blob(); }).then(function (blob) {
      var reader = new FileReader();
      reader.onload = function () { hand(reader.result, name); };
      reader.readAsDataURL(blob);
    });
  }, true);
})();
