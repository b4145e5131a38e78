// Stand-in for the download core behind the manager binding (libgojni), which can't be had here:
// a small HTTP download manager on Go's standard library. jni.go holds the entry points the app calls.
package main

import (
	"bytes"
	"context"
	"errors"
	"fmt"
	"io"
	"mime"
	"net/http"
	"os"
	"path"
	"path/filepath"
	"strconv"
	"strings"
	"sync"
	"time"
)

const version = "0.1.0-stub"

const (
	running = iota
	paused
	removed
)

// mu guards the settings, the tables and every download's state and progress.
var (
	mu          sync.Mutex
	downloadDir = "."
	userAgent   = "GoPhast/" + version
	force       bool
	minSplit    int64 = 10 << 20
	maxConns    int64 = 3
	slots             = make(chan struct{}, 1)
	downloads         = map[int64]*download{}
	lastID      int64
	client      = &http.Client{}
)

type newDownloadInfo struct {
	url  string
	post []byte
}

type metadata struct {
	name   string
	size   int64
	ranged bool
}

// part is one ranged piece of the file: [start, end), done bytes written from start; end is -1
// when the size is unknown.
type part struct {
	start, end, done int64
}

type download struct {
	id      int64
	info    newDownloadInfo
	name    string
	path    string
	size    int64
	parts   []*part
	state   int
	over    bool
	result  int64
	saved   time.Time
	cancel  context.CancelFunc
	stopped chan struct{}
	ended   chan struct{}
}

func newRequest(ctx context.Context, info newDownloadInfo) (*http.Request, error) {
	method, body := "GET", io.Reader(nil)
	if len(info.post) > 0 {
		method, body = "POST", bytes.NewReader(info.post)
	}
	req, err := http.NewRequestWithContext(ctx, method, info.url, body)
	if err != nil {
		return nil, err
	}
	mu.Lock()
	req.Header.Set("User-Agent", userAgent)
	mu.Unlock()
	return req, nil
}

func httpError(info newDownloadInfo, resp *http.Response) error {
	return fmt.Errorf("%s: %s", info.url, resp.Status)
}

// fileName keeps the last segment of p, or "" when there is none.
func fileName(p string) string {
	name := path.Base(strings.ReplaceAll(p, "\\", "/"))
	if name == "." || name == ".." || name == "/" {
		return ""
	}
	return name
}

// fetchMeta asks for the whole file from byte 0: a 206 answer tells that the server honours ranges.
func fetchMeta(info newDownloadInfo) (*metadata, error) {
	req, err := newRequest(context.Background(), info)
	if err != nil {
		return nil, err
	}
	req.Header.Set("Range", "bytes=0-")
	resp, err := client.Do(req)
	if err != nil {
		return nil, err
	}
	resp.Body.Close()
	if resp.StatusCode >= 400 {
		return nil, httpError(info, resp)
	}
	md := &metadata{size: resp.ContentLength, ranged: resp.StatusCode == http.StatusPartialContent}
	if _, params, err := mime.ParseMediaType(resp.Header.Get("Content-Disposition")); err == nil {
		md.name = fileName(params["filename"])
	}
	if md.name == "" {
		md.name = fileName(req.URL.Path)
	}
	if md.name == "" {
		md.name = "download"
	}
	return md, nil
}

// split cuts a file into min(maxConns, size / minSplit) parts, at least one; only a server that
// honours ranges gets more than one.
func split(md *metadata) []*part {
	n := int64(1)
	if md.ranged && md.size > 0 {
		mu.Lock()
		n = maxConns
		if minSplit > 0 && md.size/minSplit < n {
			n = md.size / minSplit
		}
		mu.Unlock()
	}
	if n < 1 {
		n = 1
	}
	if md.size < 0 {
		return []*part{{0, -1, 0}}
	}
	parts := make([]*part, n)
	for i := range parts {
		parts[i] = &part{md.size * int64(i) / n, md.size * int64(i+1) / n, 0}
	}
	return parts
}

func addDownload(info newDownloadInfo) (int64, error) {
	md, err := fetchMeta(info)
	if err != nil {
		return 0, err
	}
	mu.Lock()
	dir, overwrite := downloadDir, force
	mu.Unlock()
	if err := os.MkdirAll(dir, 0o755); err != nil {
		return 0, err
	}
	d := &download{info: info, name: md.name, path: filepath.Join(dir, md.name), size: md.size, ended: make(chan struct{})}
	_, fileErr := os.Stat(d.path)
	_, sideErr := os.Stat(d.side())
	if fileErr == nil && sideErr != nil && !overwrite {
		return 0, fmt.Errorf("%s already exists", d.path)
	}
	// A side file resumes the download only while the file it describes is there.
	if sideErr != nil || fileErr != nil || !d.load() {
		d.parts = split(md)
		f, err := os.OpenFile(d.path, os.O_RDWR|os.O_CREATE|os.O_TRUNC, 0o644)
		if err != nil {
			return 0, err
		}
		f.Close()
	}
	mu.Lock()
	defer mu.Unlock()
	if err := d.save(); err != nil {
		return 0, err
	}
	lastID++
	d.id = lastID
	downloads[d.id] = d
	d.start()
	return d.id, nil
}

func (d *download) side() string {
	return d.path + ".gophast"
}

// save writes the side file: the size, then "start end done" for each part. mu is held.
func (d *download) save() error {
	var b strings.Builder
	fmt.Fprintln(&b, d.size)
	for _, p := range d.parts {
		fmt.Fprintln(&b, p.start, p.end, p.done)
	}
	d.saved = time.Now()
	return os.WriteFile(d.side(), []byte(b.String()), 0o644)
}

// load takes the parts from the side file when it describes a file of this size.
func (d *download) load() bool {
	data, err := os.ReadFile(d.side())
	if err != nil || d.size < 0 {
		return false
	}
	lines := strings.Fields(string(data))
	if len(lines) < 4 || (len(lines)-1)%3 != 0 || lines[0] != strconv.FormatInt(d.size, 10) {
		return false
	}
	var parts []*part
	for i := 1; i < len(lines); i += 3 {
		var v [3]int64
		for j := range v {
			if v[j], err = strconv.ParseInt(lines[i+j], 10, 64); err != nil {
				return false
			}
		}
		if v[0] < 0 || v[1] > d.size || v[2] < 0 || v[0]+v[2] > v[1] {
			return false
		}
		parts = append(parts, &part{v[0], v[1], v[2]})
	}
	d.parts = parts
	return true
}

// start runs the transfer once the previous one has stopped and a slot is free. mu is held.
func (d *download) start() {
	ctx, cancel := context.WithCancel(context.Background())
	previous, stopped, queue := d.stopped, make(chan struct{}), slots
	d.state, d.cancel, d.stopped = running, cancel, stopped
	go func() {
		defer close(stopped)
		if previous != nil {
			<-previous
		}
		select {
		case queue <- struct{}{}:
		case <-ctx.Done():
			return
		}
		err := d.fetchParts(ctx)
		<-queue
		mu.Lock()
		defer mu.Unlock()
		if d.state == paused {
			d.save()
		} else if d.state == running && err == nil {
			os.Remove(d.side())
			d.finish(1)
		} else if d.state == running {
			d.save()
			d.finish(-7)
		}
	}()
}

// finish ends the download once with its result: 1 complete, -7 failed, 0 removed. mu is held.
func (d *download) finish(result int64) {
	if !d.over {
		d.over, d.result = true, result
		close(d.ended)
	}
}

func (d *download) fetchParts(ctx context.Context) error {
	f, err := os.OpenFile(d.path, os.O_WRONLY|os.O_CREATE, 0o644)
	if err != nil {
		return err
	}
	defer f.Close()
	ctx, cancel := context.WithCancel(ctx)
	defer cancel()
	errs := make(chan error, len(d.parts))
	for _, p := range d.parts {
		go func(p *part) {
			err := d.fetchPart(ctx, f, p)
			if err != nil {
				cancel()
			}
			errs <- err
		}(p)
	}
	var first error
	for range d.parts {
		if err := <-errs; err != nil && (first == nil || errors.Is(first, context.Canceled)) {
			first = err
		}
	}
	return first
}

func (d *download) fetchPart(ctx context.Context, f *os.File, p *part) error {
	mu.Lock()
	done := p.done
	mu.Unlock()
	if p.end >= 0 && p.start+done >= p.end {
		return nil
	}
	req, err := newRequest(ctx, d.info)
	if err != nil {
		return err
	}
	if p.start+done > 0 || len(d.parts) > 1 {
		r := fmt.Sprintf("bytes=%d-", p.start+done)
		if p.end >= 0 {
			r += strconv.FormatInt(p.end-1, 10)
		}
		req.Header.Set("Range", r)
	}
	resp, err := client.Do(req)
	if err != nil {
		return err
	}
	defer resp.Body.Close()
	if resp.StatusCode >= 400 {
		return httpError(d.info, resp)
	}
	if req.Header.Get("Range") != "" && resp.StatusCode != http.StatusPartialContent {
		if len(d.parts) > 1 {
			return fmt.Errorf("%s: the server ignored the byte range", d.info.url)
		}
		// The whole file comes again: start over.
		done = 0
	}
	buf := make([]byte, 32<<10)
	for {
		n, readErr := resp.Body.Read(buf)
		if p.end >= 0 && int64(n) > p.end-p.start-done {
			n = int(p.end - p.start - done)
		}
		if n > 0 {
			if _, err := f.WriteAt(buf[:n], p.start+done); err != nil {
				return err
			}
			done += int64(n)
			mu.Lock()
			p.done = done
			if time.Since(d.saved) > 200*time.Millisecond {
				d.save()
			}
			mu.Unlock()
		}
		if p.end >= 0 && p.start+done >= p.end {
			return nil
		}
		if readErr == io.EOF && p.end < 0 {
			return nil
		}
		if readErr == io.EOF {
			return io.ErrUnexpectedEOF
		}
		if readErr != nil {
			return readErr
		}
	}
}

// progress is the runs of the file in ten-thousandths: filled up to the first number, empty up to
// the next, and so on; "10000" alone only once the download is complete. mu is held.
func (d *download) progress() string {
	if d.over && d.result == 1 {
		return "10000"
	}
	if d.size <= 0 {
		return "0,10000"
	}
	var ends []int64
	add := func(filled bool, end int64) {
		if n := len(ends); n > 0 && ((n-1)%2 == 0) == filled {
			ends[n-1] = end
			return
		}
		if len(ends) == 0 && !filled {
			ends = append(ends, 0)
		}
		ends = append(ends, end)
	}
	for _, p := range d.parts {
		if p.done > 0 {
			add(true, p.start+p.done)
		}
		if p.start+p.done < p.end {
			add(false, p.end)
		}
	}
	if len(ends) == 1 {
		// Every byte is written, but the download has not ended yet.
		return "9999,10000"
	}
	runs := make([]string, len(ends))
	for i, end := range ends {
		runs[i] = strconv.FormatInt(end*10000/d.size, 10)
	}
	return strings.Join(runs, ",")
}

func lookup(id int64) (*download, error) {
	mu.Lock()
	defer mu.Unlock()
	if d := downloads[id]; d != nil {
		return d, nil
	}
	return nil, fmt.Errorf("unknown download id %d", id)
}

// pause stops the connections and returns once the progress is saved.
func pause(d *download) {
	mu.Lock()
	if d.state != running || d.over {
		mu.Unlock()
		return
	}
	d.state = paused
	d.cancel()
	stopped := d.stopped
	mu.Unlock()
	<-stopped
}

func resume(d *download) {
	mu.Lock()
	defer mu.Unlock()
	if d.state == paused && !d.over {
		d.start()
	}
}

// remove stops the download and forgets its id; the files stay.
func remove(d *download) {
	mu.Lock()
	delete(downloads, d.id)
	d.state = removed
	d.cancel()
	stopped := d.stopped
	mu.Unlock()
	<-stopped
	mu.Lock()
	d.finish(0)
	mu.Unlock()
}
