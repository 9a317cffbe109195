// Reads date,close rows from ds.getData() (the first row is the header) and draws them as a line.
// The program hands ds and logger to the page once it has loaded, so drawing starts on the timer.
var width = 900, height = 500, margin = 50, shown = null;

function rows(text) {
    var lines = String(text).split('\n'), data = [];
    for (var i = 1; i < lines.length; i++) {
        var cells = lines[i].split(',');
        var close = parseFloat(cells[1]);
        if (cells.length > 1 && !isNaN(close)) {
            data.push({ date: cells[0].trim(), close: close });
        }
    }
    return data;
}

function text(x, y, s, anchor) {
    return '<text x="' + x + '" y="' + y + '" text-anchor="' + anchor + '">' + s + '</text>';
}

function draw() {
    if (!window.ds) return;
    var csv = String(ds.getData());
    if (csv == shown) return;
    shown = csv;
    var data = rows(csv);
    logger.log('drawing ' + data.length + ' rows');
    var lo = Math.min.apply(null, data.map(function (d) { return d.close; }));
    var hi = Math.max.apply(null, data.map(function (d) { return d.close; }));
    if (hi == lo) { hi = lo + 1; }
    var dx = (width - 2 * margin) / Math.max(data.length - 1, 1);
    var points = data.map(function (d, i) {
        return (margin + i * dx) + ',' + (height - margin - (d.close - lo) / (hi - lo) * (height - 2 * margin));
    });
    var svg = '<line class="axis" x1="' + margin + '" y1="' + (height - margin) + '" x2="' + (width - margin) + '" y2="' + (height - margin) + '"/>'
        + '<line class="axis" x1="' + margin + '" y1="' + margin + '" x2="' + margin + '" y2="' + (height - margin) + '"/>'
        + '<polyline class="line" points="' + points.join(' ') + '"/>';
    if (data.length > 0) {
        svg += text(margin - 5, height - margin, lo, 'end') + text(margin - 5, margin, hi, 'end')
            + text(margin, height - margin + 20, data[0].date, 'start')
            + text(width - margin, height - margin + 20, data[data.length - 1].date, 'end');
    }
    document.getElementById('chart').innerHTML = svg;
}

setInterval(draw, 500);
