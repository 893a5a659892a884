(function (x, y) {
    // True only when the document and every element under the touch point are scrolled to their top.
    if (window.scrollY > 0) return false;
    for (var node = document.elementFromPoint(x, y); node; node = node.parentElement) {
        if (node.scrollTop > 0) return false;
    }
    return true;
})
