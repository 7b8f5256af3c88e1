<script type="text/javascript">
  // The parameters of the page shown now, as the raw iframe carries them: id, t, id1...
  function currentParams() {
    var src = document.getElementById('iframeid').getAttribute('src');
    var params = {};
    var pairs = src.substring(src.indexOf('?') + 1).split('&');
    for (var i = 0; i < pairs.length; i++) {
      var eq = pairs[i].indexOf('=');
      if (eq > 0) {
        params[pairs[i].substring(0, eq)] = decodeURIComponent(pairs[i].substring(eq + 1));
      }
    }
    return params;
  }

  // Reloads the page for the checked instances (id, id1, id2 ...) and the chosen process,
  // keeping the key, interval and chart type of the current id.
  function onSubmit() {
    var params = currentParams();
    var parts = params['id'].split(':');
    var instances = [];
    var boxes = document.getElementById('InstanceSelector').elements;
    for (var i = 0; i < boxes.length; i++) {
      if (boxes[i].checked) {
        instances.push(boxes[i].value);
      }
    }
    if (instances.length == 0) {
      instances.push(parts[0]);
    }
    var process = parts[1];
    var radios = document.getElementById('ProcessSelector').elements;
    for (var i = 0; i < radios.length; i++) {
      if (radios[i].checked) {
        process = radios[i].value;
      }
    }
    var id = [instances[0], process, parts[2], parts[3]].join(':');
    var query = 'id=' + encodeURIComponent(id) + '&t=' + encodeURIComponent(params['t']);
    for (var i = 1; i < instances.length; i++) {
      query += '&id' + i + '=' + encodeURIComponent(instances[i]);
    }
    window.location.search = query;
  }

  // Fits the raw iframe to its content.
  function autoResize(id) {
    var frame = document.getElementById(id);
    var body = frame.contentWindow.document.body;
    frame.height = body.scrollHeight + 20;
    frame.width = body.scrollWidth + 20;
  }
</script>
